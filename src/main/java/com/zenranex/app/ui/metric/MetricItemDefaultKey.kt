package com.zenranex.app.ui.metric

/**
 * Returns null for every item, so none gets its own key.
 */
internal object MetricItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
