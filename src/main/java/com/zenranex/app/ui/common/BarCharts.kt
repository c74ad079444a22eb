/*
 * Draws Compose chart widgets for bucketed time data: a stacked bar chart, a min/mean/max whisker
 * chart, a day-cell heatmap strip, a color key and a section title. Both canvas charts reserve
 * fixed paddings around a plot area, draw horizontal grid lines with right-aligned value labels,
 * and centre one column per bucket across the width. They finish by handing drawTimeAxis a
 * function that maps each tick date to the centre of the bucket holding it, found with
 * spanIndexOf. Columns and whisker values are matched to spans by list index, so callers keep them
 * in the same order.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenranex.app.domain.Charting
import com.zenranex.app.domain.chart.BucketSpan
import com.zenranex.app.domain.chart.StripCell
import com.zenranex.app.domain.chart.timeAxis

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import ru.zalravik.shared.chart.Axis
import ru.zalravik.shared.chart.ChartRange

private val BAR_DATE = DateTimeFormatter.ofPattern("dd.MM")

@Composable
fun ChartTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.height(10.dp))
}

/** Stacked bar chart — one column per bucket. Scaled to [columns] max. */
@Composable
fun BarChart(
    spans: List<BucketSpan>,
    columns: List<BarColumn>,
    decimals: Int,
    range: ChartRange = ChartRange.MONTH,
    includeZero: Boolean = false,
    modifier: Modifier = Modifier,
    height: Dp = 170.dp
) {
    // The measurer and theme colors are read here, during composition, because the Canvas draw
    // lambda is not composable and cannot touch MaterialTheme.
    val measurer = rememberTextMeasurer()
    val gridColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.28f)
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val alertColor = MaterialTheme.colorScheme.error
    Canvas(modifier.fillMaxWidth().height(height)) {
        val labelStyle = TextStyle(color = labelColor, fontSize = 10.sp)
        // The 42dp left pad leaves room for the value labels; the 28dp bottom pad holds the time
        // axis labels.
        val padLeft = 42.dp.toPx(); val padRight = 6.dp.toPx()
        val padTop = 14.dp.toPx(); val padBottom = 28.dp.toPx()
        val chartW = size.width - padLeft - padRight
        val chartH = size.height - padTop - padBottom
        // Axis scaled to the largest stack total.
        val axis = Axis.plan(
            columns.maxOfOrNull { it.total } ?: 0.0, includeZero
        )
        val niceMax = axis.top
        val steps = axis.divisions
        // Label decimals come from the axis top, the requested decimals and the division count, so
        // all grid labels share one precision.
        val pace = Axis.labelDecimals(niceMax, decimals, steps)
        // Draws steps + 1 lines. With steps = 4 and chartH = 100, y runs from padTop + 100 (i = 0,
        // solid baseline) up to padTop (i = 4), 25px apart, with every line above the baseline
        // dashed.
        for (i in 0..steps) {
            val y = padTop + chartH - chartH * i / steps
            drawLine(gridColor, Offset(padLeft, y), Offset(padLeft + chartW, y), strokeWidth = 1f,
                pathEffect = if (i == 0) null else PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
            val txt = measurer.measure(Charting.format(niceMax * i / steps, pace).orEmpty(), labelStyle)
            // The label ends 6px left of the plot and is vertically centred on its grid line.
            drawText(txt, topLeft = Offset(padLeft - txt.size.width - 6f, y - txt.size.height / 2f))
        }
        // coerceAtLeast(1) keeps the division defined with no columns. For example, chartW = 300
        // with 5 columns gives 60px per column.
        val colWidth = chartW / columns.size.coerceAtLeast(1)
        // With no spans the grid is still drawn, but bars and axis are skipped. spans.last() is
        // only reached when the list is non-empty.
        val ticks = timeAxis.ticks(spans.firstOrNull()?.start ?: return@Canvas, spans.last().end, range)
        // A bar fills 62% of its column, never less than 2px. A 60px column gives a 37.2px bar.
        val barWidth = (colWidth * 0.62f).coerceAtLeast(2f)
        columns.forEachIndexed { idx, col ->
            val cx = padLeft + colWidth * (idx + 0.5f)
            // Parts stack upward from the baseline. Each part's first value is its amount and its
            // second is its color.
            var yBase = padTop + chartH
            col.parts.forEachIndexed { pi, part ->
                val seg = (part.first / niceMax).toFloat() * chartH
                // Zero or negative parts are skipped and do not move yBase.
                if (seg <= 0f) return@forEachIndexed
                // Every part after the first gives up 1dp at its bottom as a separator. The
                // stack's overall height still equals the sum of its segments.
                val gap = if (pi == 0) 0f else 1.dp.toPx()
                val h = (seg - gap).coerceAtLeast(1f)
                drawRect(
                    part.second,
                    topLeft = Offset(cx - barWidth / 2f, yBase - gap - h),
                    size = Size(barWidth, h)
                )
                // The base moves by the full segment, gap included, so the next part starts where
                // this one's slot ends.
                yBase -= seg
            }
            // A flagged column gets a dot 6dp above the plot top, in the gap left by padTop.
            if (col.flagged) {
                drawCircle(alertColor, radius = 3.dp.toPx(), center = Offset(cx, padTop - 6.dp.toPx()))
            }
        }
        // Each tick sits at the centre of the bucket that holds its date.
        drawTimeAxis(measurer, ticks, labelStyle, labelColor,
            padTop + chartH, padLeft, padLeft + chartW) { d ->
            padLeft + colWidth * (spanIndexOf(spans, d) + 0.5f)
        }
    }
}

/** Index of the bucket containing [date], or -1. */
private fun spanIndexOf(spans: List<BucketSpan>, date: LocalDate): Int =
    spans.indexOfFirst { !date.isBefore(it.start) && !date.isAfter(it.end) }

/** Min/mean/max whisker chart, scaled to the global extent of all values. */
@Composable
fun WhiskerChart(
    spans: List<BucketSpan>,
    series: List<WhiskerSeries>,
    decimals: Int,
    range: ChartRange = ChartRange.MONTH,
    modifier: Modifier = Modifier
) {
    val measurer = rememberTextMeasurer()
    val gridColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.28f)
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Null entries are buckets without data. Only present whiskers set the vertical extent.
    val all = series.flatMap { s -> s.values.filterNotNull() }
    // With no data at all, nothing is emitted and no space is taken.
    if (all.isEmpty()) return
    Canvas(modifier.fillMaxWidth().height(180.dp)) {
        val labelStyle = TextStyle(color = labelColor, fontSize = 10.sp)
        val padLeft = 42.dp.toPx(); val padRight = 6.dp.toPx()
        val padTop = 10.dp.toPx(); val padBottom = 28.dp.toPx()
        val chartW = size.width - padLeft - padRight
        val chartH = size.height - padTop - padBottom
        var lo = all.minOf { it.min }; var hi = all.maxOf { it.max }
        // Pads the extent by 12% of the spread, at least 5 units per side. A min of 60 and a max
        // of 110 give 54..116; a flat 70 gives 65..75, so hi - lo is never zero.
        val pad = ((hi - lo) * 0.12).coerceAtLeast(5.0)
        lo -= pad; hi += pad
        // Always four grid lines (three divisions), labelled straight from the padded extent with
        // the caller's decimals.
        for (i in 0..3) {
            val y = padTop + chartH - chartH * i / 3f
            drawLine(gridColor, Offset(padLeft, y), Offset(padLeft + chartW, y), strokeWidth = 1f,
                pathEffect = if (i == 0) null else PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
            val value = lo + (hi - lo) * i / 3.0
            val txt = measurer.measure(Charting.format(value, decimals).orEmpty(), labelStyle)
            drawText(txt, topLeft = Offset(padLeft - txt.size.width - 6f, y - txt.size.height / 2f))
        }
        if (spans.isEmpty()) return@Canvas
        val colWidth = chartW / spans.size
        // The stroke is 18% of the column, clamped between 2.5px and 6dp.
        val barW = (colWidth * 0.18f).coerceIn(2.5f, 6.dp.toPx())  // thin strokes
        // Maps lo to the plot bottom and hi to the top.
        fun yOf(v: Double): Float = padTop + chartH - ((v - lo) / (hi - lo)).toFloat() * chartH
        series.forEach { s ->
            s.values.forEachIndexed { idx, w ->
                if (w == null) return@forEachIndexed
                val cx = padLeft + colWidth * (idx + 0.5f)
                // Round caps extend the line by half its width past min and max.
                drawLine(w.color, Offset(cx, yOf(w.min)), Offset(cx, yOf(w.max)), strokeWidth = barW, cap = StrokeCap.Round)
                // The mean dot is 1.2 times the stroke width, at least 3dp.
                drawCircle(w.color, radius = (barW * 1.2f).coerceAtLeast(3.dp.toPx()), center = Offset(cx, yOf(w.mean)))
            }
        }
        // Same shared time axis as `BarChart`.
        val ticks = timeAxis.ticks(spans.first().start, spans.last().end, range)
        // spanIndexOf takes the first span whose inclusive start..end holds the date. A date
        // outside every span gives -1, which puts its tick half a column left of the plot.
        drawTimeAxis(measurer, ticks, labelStyle, labelColor,
            padTop + chartH, padLeft, padLeft + chartW) { d ->
            padLeft + colWidth * (spanIndexOf(spans, d) + 0.5f)
        }
    }
}

/** Calendar day heatmap — colored squares across the given days; tap-free (read-only). */
@Composable
fun DayStrip(
    cells: List<StripCell>,
    colorOf: @Composable (StripCell) -> Color,
    modifier: Modifier = Modifier
) {
    // Cells wrap onto new rows as width runs out, with a 4dp gap both ways. Each cell shows the
    // day of month of its span's start.
    FlowRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        cells.forEach { cell ->
            Box(
                Modifier.size(width = 26.dp, height = 22.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(colorOf(cell)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    cell.span.start.dayOfMonth.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** Color key for series/categories. */
@Composable
fun ChartKey(entries: List<Pair<String, Color>>, modifier: Modifier = Modifier) {
    // An empty list emits nothing, not even an empty row.
    if (entries.isEmpty()) return
    FlowRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        entries.forEach { (label, color) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 10dp rounded swatch in the entry's color, followed by its label.
                Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(color))
                Spacer(Modifier.size(6.dp))
                Text(label, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
