package com.zenranex.app.ui.metric

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zenranex.app.ui.common.accent
import ru.zalravik.shared.MetricType

private class DayAssessmentItem(
    private val faces: List<String>,
    private val metric: MetricType,
    private val viewModel: MetricViewModel,
    private val stateDelegate: State<MetricScreenState>,
) {
    @Composable
    operator fun invoke(@Suppress("unused") itemScope: LazyItemScope) {
        // todayAssessment is read on each composition, so the highlighted face follows the screen
        // state.
        DayAssessmentRow(
            faces = faces,
            selected = stateDelegate.value.todayAssessment,
            accent = accent(metric),
            onSelect = viewModel::logAssessment,
        )
    }
}
