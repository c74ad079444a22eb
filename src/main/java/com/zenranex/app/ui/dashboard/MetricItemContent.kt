/*
 * Draws the metric tile at a given grid index, opening that metric on click.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class MetricItemContent(
    private val items: List<WidgetData>,
    private val onOpenMetric: (WidgetData) -> Unit,
) {
    @Composable
    operator fun invoke(lazyGridScope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val data = items[index]
        // Keyed on the callback and the item, so the action is rebuilt when either changes.
        val onClick = remember(onOpenMetric, data) { OpenMetricAction(onOpenMetric, data) }
        MetricTile(data = data, onClick = onClick)
    }
}
