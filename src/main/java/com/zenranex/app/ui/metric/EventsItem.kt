package com.zenranex.app.ui.metric

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species

private class EventsItem(
    private val metric: MetricType,
    private val viewModel: MetricViewModel,
    private val petSpeciesDelegate: MutableState<Species>,
    private val stateDelegate: State<MetricScreenState>,
) {
    @Composable
    operator fun invoke(@Suppress("unused") itemScope: LazyItemScope) {
        // Species and screen state are read on each composition, so either changing redraws this
        // section. Range and paging callbacks go straight to the view model.
        EventsSection(
            metric = metric,
            species = petSpeciesDelegate.value,
            state = stateDelegate.value,
            onRangeSelected = viewModel::setRange,
            onPageBack = viewModel::pageBack,
            onPageForward = viewModel::pageForward,
        )
    }
}
