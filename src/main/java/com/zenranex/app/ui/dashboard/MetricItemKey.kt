/*
 * Maps a grid index to its item's key using the supplied key function.
 */
package com.zenranex.app.ui.dashboard

private class MetricItemKey(private val items: List<WidgetData>, private val key: (WidgetData) -> String) :
    (Int) -> String {
    override fun invoke(index: Int) = key(items[index])
}
