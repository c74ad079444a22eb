/*
 * Draws the axes of a small chart tile inside a DrawScope and returns the plot rectangle that
 * callers then draw data into. drawTileAxes sets its margins from measured label text. It then
 * draws either a dashed horizontal grid, labelled at the floor and the top when the scale range is
 * valid, or a bare baseline, followed by the left axis and date labels chosen by
 * TileChart.labelDays. Colours come from tileAxisColors, which reads MaterialTheme and so must be
 * called during composition.
 */
package com.zenranex.app.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import java.time.LocalDate

import ru.zalravik.shared.chart.Axis
import ru.zalravik.shared.chart.ChartData
import ru.zalravik.shared.chart.TileChart

/** Область плота в пикселях тайла. */
data class TileAxes(val left: Float, val right: Float, val top: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}

/** Размер шрифта подписей осей на тайле. */
val TILE_AXIS_FONT = 9.sp

@Composable
fun tileAxisColors() = TileAxisColors(
    grid = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.28f),
    axis = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
    label = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
)

/**
 * Рисует оси тайла: сетка по Y с подписями слева, ось X с датами.
 * Возвращает координаты плота.
 *
 * @param leftPad явная ширина левого поля; null — по самой широкой метке оси Y
 *   (или 2 dp, если шкалы нет).
 */
fun DrawScope.drawTileAxes(
    measurer: TextMeasurer,
    days: List<LocalDate>,
    marked: Collection<LocalDate>,
    axisTop: Double?,
    decimals: Int,
    colors: TileAxisColors,
    reserveTop: Float = 0f,
    axisLow: Double = 0.0,
    leftPad: Float? = null,
    divisions: Int = 3,
): TileAxes {
    val labelStyle = TextStyle(color = colors.label, fontSize = TILE_AXIS_FONT)
    // A sample dd.MM date is measured once. Its width sets the right margin and the label count,
    // and its height sets the bottom margin.
    val maxLabel = measurer.measure("29.08", labelStyle)

    // An explicit leftPad wins. Otherwise the margin is the wider of the formatted axisLow and
    // axisTop labels plus a 4 dp gap, or 2 dp when there is no scale.
    val yLabelWidth = leftPad ?: (if (axisTop == null) 2.dp.toPx() else (listOf(axisLow, axisTop)
        .maxOf { measurer.measure(ChartData.format(it, decimals), labelStyle).size.width } + 4.dp.toPx()))
    val plotLeft = yLabelWidth
    // Half a date label is reserved on the right, so a label centred on the last day stays inside
    // the tile.
    val plotRight = size.width - maxLabel.size.width / 2f
    val plotBottom = size.height - maxLabel.size.height - 2.dp.toPx()
    val plotTop = reserveTop

    // A missing, flat or inverted range draws only the solid baseline in the else branch.
    if (axisTop != null && axisTop > axisLow) {
        val (lo, hi, n) = Triple(axisLow, axisTop, divisions)
        for (i in 0..n) {
            // For lo=0, hi=30 and n=3, the values are 0, 10, 20 and 30, placed at thirds from
            // plotBottom up to plotTop.
            val value = lo + (hi - lo) * i / n
            val y = plotBottom - (plotBottom - plotTop) * i / n
            // Only the floor line is solid, thicker and in the axis colour. The other lines are
            // thin grid lines dashed 4 dp on, 4 dp off.
            val isFloor = i == 0
            drawLine(
                color = if (isFloor) colors.axis else colors.grid,
                start = Offset(plotLeft, y), end = Offset(plotRight, y),
                strokeWidth = if (isFloor) 1.2f.dp.toPx() else 1f,
                pathEffect = if (isFloor) null else PathEffect.dashPathEffect(
                    floatArrayOf(4.dp.toPx(), 4.dp.toPx())
                ),
            )
            // Only the floor and top lines get a label. Each label is centred on its line and
            // clamped between the tile top and plotBottom.
            if (i == 0 || i == n) {
                val label = measurer.measure(ChartData.format(value, decimals), labelStyle)
                drawText(
                    label,
                    topLeft = Offset(
                        plotLeft - label.size.width - 3.dp.toPx(),
                        (y - label.size.height / 2f)
                            .coerceIn(0f, plotBottom - label.size.height)
                    ),
                )
            }
        }
    } else {
        drawLine(
            color = colors.axis,
            start = Offset(plotLeft, plotBottom), end = Offset(plotRight, plotBottom),
            strokeWidth = 1.2f.dp.toPx(),
        )
    }
    drawLine(
        color = colors.axis,
        start = Offset(plotLeft, plotTop), end = Offset(plotLeft, plotBottom),
        strokeWidth = 1.2f.dp.toPx(),
    )

    if (days.isNotEmpty()) {
        // Each day gets an equal slot, and its label is centred in that slot. For a 300 px plot
        // and 10 days, the step is 30, so index 3 sits at plotLeft + 105.
        val step = (plotRight - plotLeft) / days.size
        // This is how many sample labels fit with 40% spacing. For example, 300 / (30 × 1.4) gives
        // 7.
        val maxLabels = ((plotRight - plotLeft) / (maxLabel.size.width * 1.4f)).toInt()
        for (day in TileChart.labelDays(days, marked, maxLabels)) {
            // Days returned by labelDays but not found in days are skipped. A duplicate date takes
            // its first index.
            val index = days.indexOf(day)
            if (index < 0) continue
            // Day and month are zero-padded, so 5 March becomes "05.03".
            val text = "%02d.%02d".format(day.dayOfMonth, day.monthValue)
            val measured = measurer.measure(text, labelStyle)
            val x = plotLeft + (index + 0.5f) * step
            // Clamping keeps edge labels from spilling past the tile's left or right border.
            drawText(
                measured,
                topLeft = Offset(
                    (x - measured.size.width / 2f).coerceIn(
                        0f, size.width - measured.size.width
                    ),
                    plotBottom + 2.dp.toPx(),
                ),
            )
        }
    }
    return TileAxes(plotLeft, plotRight, plotTop, plotBottom)
}

/** Верх шкалы тайла по максимальному значению (`Axis.tight`). */
fun tileAxisTop(maxValue: Double): Double = Axis.tight(maxValue)
