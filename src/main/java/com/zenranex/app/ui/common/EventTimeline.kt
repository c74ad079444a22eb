/*
 * Draws a timeline of health records over an inclusive date range, and summarises the same
 * records. Each record dated from `from` to `to` becomes a vertical tick at its day's position.
 * The tick's colour and height come from the deviation of the metric's primary field. Date labels
 * and an optional legend sit below the ticks. summarizeEvents applies the same inclusive date
 * filter and counts events, deviations, the worst label and the latest label.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.domain.Charting

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import ru.zalravik.shared.MetricField
import ru.zalravik.shared.MetricType

/**
 * Day.month pattern, used only for the two end labels under the timeline.
 */
private val AXIS_FMT = DateTimeFormatter.ofPattern("dd.MM")

/**
 * Таймлайн событий для «событийных» показателей: слабые метки всех записей и акцентные
 * всплески — отклонения (цвет по [MetricField.deviation]).
 */
@Composable
fun EventTimeline(
    metric: MetricType,
    records: List<HealthRecord>,
    from: LocalDate,
    to: LocalDate,
    modifier: Modifier = Modifier,
) {
    val field = metric.primaryField
    val faint = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    val ok = MaterialTheme.colorScheme.primary
    val warn = MaterialTheme.colorScheme.tertiary
    val danger = MaterialTheme.colorScheme.error
    val axisColor = MaterialTheme.colorScheme.onSurfaceVariant

    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(modifier = Modifier.fillMaxWidth().height(74.dp)) {
            // Coercing to at least 1 avoids dividing by zero when from equals to; in that case
            // every record lands at x = 0.
            val totalDays = Charting.daysBetween(from, to).coerceAtLeast(1L).toFloat()
            // The baseline sits at 62% of the height, so ticks rise upward from it; even the
            // tallest (0.46) ends 16% below the top, leaving room for its dot.
            val baseline = size.height * 0.62f
            // Горизонтальная фоновая «полка» таймлайна.
            drawLine(faint, Offset(0f, baseline), Offset(size.width, baseline), strokeWidth = 1.5f)
            records.forEach { record ->
                val day = Charting.toLocalDate(record.timestamp)
                // Both ends of the range are inclusive; records outside it are skipped without
                // drawing.
                if (day.isBefore(from) || day.isAfter(to)) return@forEach
                // Worked example: a 10-day range on a 300 px canvas puts a record 5 days after
                // from at x = 150, and a record dated to at the right edge.
                val x = size.width * Charting.daysBetween(from, day) / totalDays
                // With no primary field, every record counts as deviation 0 and is drawn as a
                // neutral tick.
                val deviation = field?.let { it.deviation(record.valueAt(it.slot)) } ?: 0
                // Deviation 2 or more is tallest and uses the error colour, exactly 1 uses the
                // tertiary colour, and anything lower falls to the short primary tick.
                val (color, heightFrac) = when {
                    deviation >= 2 -> danger to 0.46f          // заметное отклонение
                    deviation == 1 -> warn to 0.30f             // лёгкое отклонение
                    else -> ok to 0.16f                         // нейтральная метка события
                }
                val top = baseline - size.height * heightFrac
                drawLine(
                    color = color,
                    start = Offset(x, baseline),
                    end = Offset(x, top),
                    strokeWidth = 3.dp.toPx(),
                )
                // The dot caps the tick at its top end, in the same colour.
                drawCircle(color, radius = 4.dp.toPx(), center = Offset(x, top))
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(from.format(AXIS_FMT), style = MaterialTheme.typography.labelSmall, color = axisColor)
            Spacer(modifier = Modifier.weight(1f))
            Text(to.format(AXIS_FMT), style = MaterialTheme.typography.labelSmall, color = axisColor)
        }
        // The legend appears only when the field exists and has scale labels, since its three
        // entries explain the deviation colours.
        if (field != null && field.scaleLabels.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            TimelineLegend(ok, warn, danger)
        }
    }
}

@Composable
private fun TimelineLegend(ok: Color, warn: Color, danger: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Entries are in the same order and use the same colours as the three tick branches above.
        LegendDot(ok, "как обычно")
        LegendDot(warn, "небольшое отклонение")
        LegendDot(danger, "заметное отклонение")
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Text(
            text = "  $label",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Сводка по «событийным» показателям: всего событий, сколько было отклонений, что и когда было последним. */
fun summarizeEvents(
    field: MetricField?,
    records: List<HealthRecord>,
    from: LocalDate,
    to: LocalDate,
): EventSummary {
    // Sorting by timestamp ascending makes lastOrNull below return the most recent record in the
    // period.
    val inPeriod = records
        .filter { r -> Charting.toLocalDate(r.timestamp).let { !it.isBefore(from) && !it.isAfter(to) } }
        .sortedBy { it.timestamp }
    // Without a field nothing can be scored, so only the total is filled in.
    if (field == null) {
        return EventSummary(total = inPeriod.size, deviations = 0, worstLabel = null, lastDate = null, lastLabel = null)
    }
    // Any deviation above 0 counts. Because the list is sorted, maxByOrNull picks the earliest
    // record among ties for the highest deviation.
    val deviating = inPeriod.filter { field.deviation(it.valueAt(field.slot)) > 0 }
    // This is null when nothing deviates, which leaves worstLabel null.
    val top = deviating.maxByOrNull { field.deviation(it.valueAt(field.slot)) }
    // The last record is taken from the whole period, not only from deviating records, so
    // lastLabel may describe a normal value.
    val last = inPeriod.lastOrNull()
    return EventSummary(
        total = inPeriod.size,
        deviations = deviating.size,
        worstLabel = top?.let { field.labelFor(it.valueAt(field.slot)) },
        lastDate = last?.let { Charting.toLocalDate(it.timestamp) },
        lastLabel = last?.let { field.labelFor(it.valueAt(field.slot)) },
    )
}
