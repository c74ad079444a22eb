/*
 * Shows a row of face labels for rating today and forwards a tap to the view model. MetricFaceList
 * remembers a DayAssessmentItem keyed on all four arguments. The item reads todayAssessment from
 * the state holder during composition and passes viewModel::logAssessment as the callback.
 * DayAssessmentRow itself holds no state: the highlight comes only from its selected argument, and
 * face index i stands for scale value i + 1, so the scale starts at 1.
 */
package com.zenranex.app.ui.metric

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenranex.app.ui.common.accent
import ru.zalravik.shared.MetricType

/**
 * Reading stateDelegate.value inside invoke, rather than at construction, makes the read happen in
 * composition, so the row recomposes when the screen state changes.
 */
private class DayAssessmentItem(
    private val faces: List<String>,
    private val metric: MetricType,
    private val viewModel: MetricViewModel,
    private val stateDelegate: State<MetricScreenState>,
) {
    @Composable
    operator fun invoke(@Suppress("unused") itemScope: LazyItemScope) {
        DayAssessmentRow(
            faces = faces,
            selected = stateDelegate.value.todayAssessment,
            accent = metric.accent(),
            onSelect = viewModel::logAssessment,
        )
    }
}

/** Лица оценки дня, если метрика их задаёт. */
@Composable
internal fun LazyItemScope.MetricFaceList(
    faces: List<String>,
    metric: MetricType,
    viewModel: MetricViewModel,
    state: State<MetricScreenState>,
) {
    val item = remember(faces, metric, viewModel, state) { DayAssessmentItem(faces, metric, viewModel, state) }
    item(this)
}

/**
 * Лица в ряд: лицо с индексом i — значение шкалы i + 1. Выбранное сегодня обведено [accent];
 * нажатие пишет (или заменяет) сегодняшнюю оценку.
 */
@Composable
internal fun DayAssessmentRow(
    faces: List<String>,
    selected: Int?,
    accent: Color,
    onSelect: (Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(
            "Как сегодня?",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With five faces and selected = 3, only the box with i = 2 is chosen. A selected of
            // null, 0 or above the face count highlights nothing, and an empty list draws an empty
            // row.
            faces.forEachIndexed { i, face ->
                val chosen = selected == i + 1
                val shape = RoundedCornerShape(14.dp)
                // weight(1f) splits the row width equally among the faces after the 8 dp gaps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp)
                        .clip(shape)
                        .background(if (chosen) accent.copy(alpha = 0.16f) else Color.Transparent)
                        .border(
                            if (chosen) 2.dp else 1.dp,
                            if (chosen) accent else MaterialTheme.colorScheme.outline,
                            shape,
                        )
                        .selectable(selected = chosen, onClick = { onSelect(i + 1) }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(face, fontSize = 26.sp)
                }
            }
        }
    }
}
