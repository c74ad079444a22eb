package com.zenranex.app.ui.dashboard

/**
 * Ignores its argument and always returns null, whatever item is passed.
 */
private object NullItemSpan : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
