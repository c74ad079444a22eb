/*
 * Draws the app's Compose charts: a full metric line chart, a small sparkline, a legend, and a
 * shared time-axis helper. MetricLineChart turns dates and values into pixels with its local xOf
 * and yOf, then paints in order: grid, range bands, series and finally the time axis, which
 * receives the same xOf so tick marks line up with the points. Sparkline does its own scaling
 * inside the plot bounds returned by drawTileAxes. ChartLegend takes the same series list and uses
 * the same colorArgb, so legend dots match the chart lines.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenranex.app.domain.Charting
import com.zenranex.app.domain.chart.timeAxis
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min
import ru.zalravik.shared.NormalRange
import ru.zalravik.shared.chart.AxisTick
import ru.zalravik.shared.chart.ChartPoint
import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.ChartSeries

private val AXIS_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM")

/**
 * Line chart of [series] on a shared time axis ([from]..[to]).
 *
 * A single series gets a gradient fill and, with a [range], the normal and watch bands and
 * severity-coloured points.
 */
@Composable
fun MetricLineChart(
    series: List<ChartSeries>,
    decimals: Int,
    from: LocalDate,
    to: LocalDate,
    range: NormalRange? = null,
    period: ChartRange = ChartRange.MONTH,
    modifier: Modifier = Modifier
) {
    val measurer = rememberTextMeasurer()
    val gridColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.28f)
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val errorColor = MaterialTheme.colorScheme.error
    // Range bands and point severity apply only to a single-series chart.
    val singleRange = if (series.size == 1) range else null
    val watchColor = severityColor(1)
    val allPoints = series.flatMap { it.points }
    // With no points in any series nothing is composed, not even the Box, so the caller's modifier
    // takes no space.
    if (allPoints.isEmpty()) return

    // Axis ticks for the selected period.
    val ticks = remember(from, to, period) { timeAxis.ticks(from, to, period) }

    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxWidth().height(180.dp)) {
            // The left padding leaves room for the y labels drawn to the left of the plot, and the
            // bottom padding leaves room for the time-axis marks and labels below the baseline.
            val padL = 42.dp.toPx(); val padR = 8.dp.toPx()
            val padT = 10.dp.toPx(); val padB = 30.dp.toPx()
            val left = padL; val right = size.width - padR
            val top = padT; val bottom = size.height - padB

            val textStyle = TextStyle(color = onSurfaceVariant, fontSize = 10.sp)
            // The span is forced to at least one day, so a chart where from equals to does not
            // divide by zero.
            val spanDays = Charting.daysBetween(from, to).coerceAtLeast(1).toFloat()
            // For example, with a 30-day span, a date 15 days after from lands halfway between
            // left and right; dates outside from..to are clamped to the edges.
            fun xOf(date: LocalDate) =
                (left + (right - left) * Charting.daysBetween(from, date) / spanDays).coerceIn(left, right)

            // The y range uses each point's min and max rather than its value, so spread bars fit
            // inside the plot.
            var minV = allPoints.minOf { it.min }
            var maxV = allPoints.maxOf { it.max }
            // The range limits widen the y range so the bands stay visible; watch limits are used
            // in place of the normal limits when they are present.
            singleRange?.let {
                minV = min(minV, it.watchLow ?: it.low)
                maxV = max(maxV, it.watchHigh ?: it.high)
            }
            // Flat data would make maxV - minV zero in yOf. For example, all values of 5 become
            // 4..6, and the 12% padding below then gives 3.76..6.24.
            if (minV == maxV) { minV -= 1.0; maxV += 1.0 }
            val pad = (maxV - minV) * 0.12
            minV -= pad; maxV += pad
            // For example, points spanning 10..20 pad to 8.8..21.2, so a value of 15 maps to (15 -
            // 8.8) / 12.4 = 0.5, the vertical middle of the plot.
            fun yOf(value: Double) =
                (bottom - ((value - minV) / (maxV - minV)).toFloat() * (bottom - top))

            // --- y grid + labels ---
            val steps = 3
            // Four lines are drawn at fractions 0, 1/3, 2/3 and 1 of the height; only the bottom
            // one is solid.
            for (i in 0..steps) {
                val y = bottom - (bottom - top) * i / steps.toFloat()
                drawLine(
                    color = gridColor, start = Offset(left, y), end = Offset(right, y), strokeWidth = 1f,
                    pathEffect = if (i == 0) null else PathEffect.dashPathEffect(floatArrayOf(6f, 6f))
                )
                val v = minV + (maxV - minV) * i / steps
                // A null from Charting.format becomes an empty label, so the grid line is still
                // drawn.
                val label = measurer.measure(Charting.format(v, decimals).orEmpty(), textStyle)
                // The label is right-aligned 6px left of the plot edge and centred vertically on
                // its grid line.
                drawText(label, topLeft = Offset(left - label.size.width - 6f, y - label.size.height / 2f))
            }

            // Canvas paints in call order, so the bands go down before the series and sit beneath
            // the lines and dots.
            singleRange?.let { r ->
                // Watch zone band, bounded by the watch limits or the normal limits where a watch limit is missing.
                val watchTop = r.watchHigh?.let { yOf(it) }
                val watchBottom = r.watchLow?.let { yOf(it) }
                if (watchTop != null || watchBottom != null) {
                    val bandTop = watchTop ?: yOf(r.high)
                    val bandBottom = watchBottom ?: yOf(r.low)
                    drawRect(
                        color = watchColor.copy(alpha = 0.12f),
                        topLeft = Offset(left, bandTop),
                        size = Size(right - left, bandBottom - bandTop)
                    )
                }
                // Normal range band.
                val yNormalTop = yOf(r.high)
                val yNormalBottom = yOf(r.low)
                drawRect(
                    color = gridColor.copy(alpha = 0.10f),
                    topLeft = Offset(left, yNormalTop),
                    size = Size(right - left, yNormalBottom - yNormalTop)
                )
                // Dashed lines on the normal range edges.
                val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 8f))
                drawLine(onSurfaceVariant.copy(alpha = 0.55f), Offset(left, yNormalTop), Offset(right, yNormalTop), 1.5f, pathEffect = dash)
                drawLine(onSurfaceVariant.copy(alpha = 0.55f), Offset(left, yNormalBottom), Offset(right, yNormalBottom), 1.5f, pathEffect = dash)
            }

            // --- Series ---
            series.forEach { s ->
                val seriesColor = Color(s.colorArgb)
                // Sorting by date makes the path run left to right whatever order the points
                // arrive in.
                val pts = s.points.sortedBy { it.date }
                if (pts.isEmpty()) return@forEach

                // Spread (min..max) per point, drawn first so lines sit above it.
                pts.filter { it.hasSpread }.forEach { p ->
                    val x = xOf(p.date)
                    drawLine(
                        color = seriesColor.copy(alpha = 0.45f),
                        start = Offset(x, yOf(p.min)),
                        end = Offset(x, yOf(p.max)),
                        strokeWidth = 2.5f.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                }

                // A single point gets no line or fill, only the dot drawn below.
                if (pts.size >= 2) {
                    val line = Path()
                    pts.forEachIndexed { i, p ->
                        val x = xOf(p.date); val y = yOf(p.value)
                        if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
                    }
                    if (series.size == 1) {
                        // The fill closes the line down to the plot bottom under the last and
                        // first points. It is drawn only for a lone series, so fills never stack
                        // over one another.
                        val fill = Path().apply { addPath(line); lineTo(xOf(pts.last().date), bottom); lineTo(xOf(pts.first().date), bottom); close() }
                        drawPath(fill, Brush.verticalGradient(listOf(seriesColor.copy(alpha = 0.28f), seriesColor.copy(alpha = 0.02f)), top, bottom))
                    }
                    drawPath(line, seriesColor, style = Stroke(width = 2.5.dp.toPx()))
                }

                pts.forEach { p ->
                    val level = singleRange?.severityOf(p.value) ?: 0
                    val dot = when (level) {
                        0 -> seriesColor
                        1 -> watchColor
                        else -> errorColor
                    }
                    // The value is halved in drawCircle, so flagged points get a 2.5dp radius and
                    // normal points 1.6dp.
                    val r = (if (level > 0) 5f else 3.2f).dp.toPx()
                    drawCircle(dot, r / 2f, Offset(xOf(p.date), yOf(p.value)))
                }
            }

            // The time axis is drawn last and reuses the chart's xOf, so ticks outside left..right
            // are skipped by the same mapping that places the points.
            drawTimeAxis(measurer, ticks, textStyle, onSurfaceVariant, bottom, left, right, ::xOf)
        }
    }
}

/**
 * Tiny preview chart. [ticks] define the time axis when given, otherwise the points' own dates
 * do; the y scale fits the points.
 */
@Composable
fun Sparkline(
    points: List<ChartPoint>,
    color: Color,
    ticks: List<LocalDate> = emptyList(),
    axisDigits: Int = 0,
    modifier: Modifier = Modifier
) {
    // An empty Box still takes the modifier's size, so the layout holds its place when there is no
    // data.
    if (points.isEmpty()) { Box(modifier); return }
    val measurer = rememberTextMeasurer()
    val axisColors = tileAxisColors()
    Canvas(modifier = modifier) {
        // When ticks are given, their first and last dates set the x span; otherwise the earliest
        // and latest point dates do.
        val from = ticks.firstOrNull() ?: points.minOf { it.date }
        val to = ticks.lastOrNull() ?: points.maxOf { it.date }
        val spanDays = Charting.daysBetween(from, to).coerceAtLeast(1).toFloat()
        var minV = points.minOf { it.value }; var maxV = points.maxOf { it.value }
        if (minV == maxV) { minV -= 1.0; maxV += 1.0 }
        // Padding is 15% of the value range on each side; a flat series is first widened to value
        // ± 1.
        val pad = (maxV - minV) * 0.15
        minV -= pad; maxV += pad

        val gap = 3.dp.toPx()
        // The axes receive the padded bounds, and the left, width, bottom and height they return
        // frame the plot that xOf and yOf map into.
        val axes = drawTileAxes(measurer, ticks, points.map { it.date }, maxV, axisDigits, axisColors, gap, minV)

        val pts = points.sortedBy { it.date }
        // Unlike the full chart, x is not clamped, so points outside the tick span land outside
        // the axes.
        fun xOf(p: ChartPoint) =
            axes.left + axes.width * Charting.daysBetween(from, p.date) / spanDays
        fun yOf(p: ChartPoint) =
            (axes.bottom - ((p.value - minV) / (maxV - minV)).toFloat() * axes.height)

        // A lone point cannot form a path, so it is drawn as a dot with radius equal to gap.
        if (pts.size == 1) {
            drawCircle(color, gap, Offset(xOf(pts[0]), yOf(pts[0])))
            return@Canvas
        }
        val line = Path()
        pts.forEachIndexed { i, p -> if (i == 0) line.moveTo(xOf(p), yOf(p)) else line.lineTo(xOf(p), yOf(p)) }
        val fill = Path().apply { addPath(line); lineTo(xOf(pts.last()), axes.bottom); lineTo(xOf(pts.first()), axes.bottom); close() }
        // With no start or end given, the gradient runs over the whole canvas height and fades to
        // transparent at the bottom.
        drawPath(fill, Brush.verticalGradient(listOf(color.copy(alpha = 0.25f), Color.Transparent)))
        drawPath(line, color, style = Stroke(width = 2.dp.toPx()))
    }
}

/** Legend: a colour dot and label per series, hidden for fewer than two series. */
@Composable
fun ChartLegend(series: List<ChartSeries>, modifier: Modifier = Modifier) {
    // This matches MetricLineChart: a single series needs no legend.
    if (series.size < 2) return
    Row(modifier = modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        series.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(Color(s.colorArgb))
                )
                Text(
                    text = "  " + s.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Ось времени под графиком: засечка на [baseline] для каждой из [ticks] (основные длиннее)
 * и подпись основных под ней. [xOf] даёт x даты; засечки вне [left]..[right] пропускаются.
 */
fun DrawScope.drawTimeAxis(
    measurer: TextMeasurer,
    ticks: List<AxisTick>,
    style: TextStyle,
    color: Color,
    baseline: Float,
    left: Float,
    right: Float,
    xOf: (LocalDate) -> Float,
) {
    ticks.forEach { tick ->
        val x = xOf(tick.date)
        if (x < left || x > right) return@forEach
        // Major ticks are longer and more opaque than minor ones.
        val length = (if (tick.major) 5.dp else 3.dp).toPx()
        drawLine(
            color.copy(alpha = if (tick.major) 0.8f else 0.4f),
            Offset(x, baseline), Offset(x, baseline + length), strokeWidth = 1f,
        )
        // Ticks without a label get only their mark.
        val label = tick.label ?: return@forEach
        val text = measurer.measure(label, style)
        drawText(
            text,
            topLeft = Offset(
                (x - text.size.width / 2f).coerceIn(0f, (size.width - text.size.width).coerceAtLeast(0f)),
                baseline + length + 2.dp.toPx(),
            ),
        )
    }
}
