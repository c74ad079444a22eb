package com.zenranex.app.ui.dashboard

/**
 * Ignores its argument and returns null for every item.
 * Ignores its argument and always returns null, whatever item is passed.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
