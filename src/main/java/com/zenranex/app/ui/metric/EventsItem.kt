/*
 * Builds the events block of a metric screen: a period pager, range chips, a chart or timeline,
 * and a summary line. MetricEventsSection remembers an EventsItem keyed on its four arguments. The
 * item reads the species and screen state during composition and wires the view model's range and
 * paging methods in as callbacks. EventsSection holds no state of its own: the window, range and
 * records all come from MetricScreenState, and every user action goes out through the three
 * lambdas.
 */
package com.zenranex.app.ui.metric

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenranex.app.ui.common.AppFilterChip
import com.zenranex.app.ui.common.EventTimeline
import com.zenranex.app.ui.common.summarizeEvents
import java.time.format.DateTimeFormatter
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species
import ru.zalravik.shared.chart.ChartRange

private class EventsItem(
    private val metric: MetricType,
    private val viewModel: MetricViewModel,
    private val petSpeciesDelegate: MutableState<Species?>,
    private val stateDelegate: State<MetricScreenState>,
) {
    @Composable
    operator fun invoke(@Suppress("unused") itemScope: LazyItemScope) {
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

/** События метрики: окно, период, график или таймлайн и сводка. */
@Composable
internal fun LazyItemScope.MetricEventsSection(
    metric: MetricType,
    viewModel: MetricViewModel,
    petSpecies: MutableState<Species?>,
    state: State<MetricScreenState>,
) {
    val item = remember(metric, viewModel, petSpecies, state) { EventsItem(metric, viewModel, petSpecies, state) }
    item(this)
}

/**
 * Окно со стрелками, выбор периода, график метрики (у визитов и документов — таймлайн событий)
 * и строка сводки по событиям окна.
 */
@Composable
internal fun EventsSection(
    metric: MetricType,
    species: Species?,
    state: MetricScreenState,
    onRangeSelected: (ChartRange) -> Unit,
    onPageBack: () -> Unit,
    onPageForward: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        PeriodPager(state.window, onPageBack, onPageForward)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        ) {
            // Adds one equal-width chip per ChartRange entry, in declaration order. The chip whose
            // range equals state.range is shown as selected.
            ChartRange.entries.forEach { range ->
                AppFilterChip(
                    selected = state.range == range,
                    onClick = { onRangeSelected(range) },
                    text = range.title,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Metrics without a chart get a timeline over the window bounds. A chart is drawn only
        // once the species is known. With a chart metric and a null species, neither is drawn, but
        // the summary below still appears.
        if (!metric.hasChart()) {
            EventTimeline(metric, state.records, state.window.from, state.window.to)
        } else if (species != null) {
            MetricChartSection(metric, species, state)
        }
        // The summary uses the same records and window bounds as the timeline, so the counts match
        // what is drawn above.
        val summary = summarizeEvents(metric.primaryField, state.records, state.window.from, state.window.to)
        // Take total 4, deviations 1, a last date of March 7 and the label "X". The result is
        // "Событий за период: 4 · с отклонением: 1", then a new line with "Последнее: 07.03 — X".
        // Zero deviations drop the middle part, a null date drops the second line, and a null
        // label drops the dash suffix.
        val text = buildString {
            append("Событий за период: ${summary.total}")
            if (summary.deviations > 0) append(" · с отклонением: ${summary.deviations}")
            summary.lastDate?.let { date ->
                append("\nПоследнее: ${date.format(EVENT_DATE)}")
                summary.lastLabel?.let { append(" — $it") }
            }
        }
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

/**
 * Day and month only, with no year.
 */
private val EVENT_DATE = DateTimeFormatter.ofPattern("dd.MM")
