/*
 * Draws one equal-width filter chip per ChartRange under the chart. The chip matching the range in
 * the current screen state is highlighted, and taps go to viewModel.setRange. TrendRangeSection
 * remembers a RangeChipsItem for each viewModel and state pair and invokes it with the item scope.
 * Because stateDelegate.value is read inside invoke, the highlight follows state changes on
 * recomposition.
 */
package com.zenranex.app.ui.metric

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenranex.app.ui.common.AppFilterChip
import ru.zalravik.shared.chart.ChartRange

private class RangeChipsItem(
    private val viewModel: MetricViewModel,
    private val stateDelegate: State<MetricScreenState>,
) {
    @Composable
    operator fun invoke(@Suppress("unused") itemScope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        ) {
            // Chips follow enum declaration order. Tapping the chip that is already selected calls
            // setRange again with the same range.
            ChartRange.entries.forEach { range ->
                AppFilterChip(
                    selected = stateDelegate.value.range == range,
                    onClick = { viewModel.setRange(range) },
                    text = range.title,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** Выбор периода под графиком. */
@Composable
internal fun LazyItemScope.TrendRangeSection(viewModel: MetricViewModel, state: State<MetricScreenState>) {
    val chips = remember(viewModel, state) { RangeChipsItem(viewModel, state) }
    chips(this)
}
