/*
 * Draws a dot chart in which each cell with a level becomes a dot at one of `steps` evenly spaced
 * heights, with one horizontal slot per cell. Inside the Canvas it sets the paddings first. In
 * compact mode it then lets drawTileAxes fix the right and bottom edges of the chart. After that
 * it draws the step lines, labels three steps from `faces` and plots the dots through yOfStep.
 * Outside compact mode it also prints the first start date and the last end date under the chart.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenranex.app.domain.chart.BucketSpan
import com.zenranex.app.domain.chart.StripCell

import java.time.LocalDate

/**
 * Точка на ступени шкалы для каждой ячейки с уровнем; ячейки без уровня пропускаются.
 */
@Composable
fun ScaleDots(
    cells: List<StripCell>,
    faces: List<String>,
    steps: Int,
    dotColor: Color,
    height: Dp? = 150.dp,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Nothing is drawn when there are no cells or no step labels.
    if (cells.isEmpty() || faces.isEmpty()) return
    val measurer = rememberTextMeasurer()
    val axisColors = tileAxisColors()
    val grid = if (compact) axisColors.grid else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val yLabelStyle = TextStyle(fontSize = if (compact) 11.sp else 15.sp)
    val xLabelStyle = TextStyle(color = onSurfaceVariant, fontSize = 11.sp)
    val bucketSpans = cells.map { it.span }
    Canvas(
        modifier
            .fillMaxWidth()
            .padding(top = if (compact) 0.dp else 8.dp)
            .then(if (height != null) Modifier.height(height) else Modifier),
    ) {
        val padStart = when {
            compact -> 20.dp.toPx()
            else -> 30.dp.toPx()
        }
        val padTop = if (compact) 4.dp.toPx() else 10.dp.toPx()

        // В компактном режиме оси рисуются отдельно и задают границы области графика.
        val tileAxes = if (compact) {
            // The axis labels take the start of every span, while the band list takes only the
            // starts of cells that have a level.
            val tileAxisLabels = bucketSpans.map { it.start }
            val levelBandStarts = cells.filter { it.level != null }
                .map { it.span.start }
            drawTileAxes(
                measurer,
                tileAxisLabels,
                levelBandStarts,
                null,
                0,
                axisColors,
                padTop,
                leftPad = padStart,
            )
        } else {
            null
        }
        // Without tile axes the chart fills the full width and keeps 22dp free at the bottom for
        // the edge dates.
        val chartRight = tileAxes?.right ?: size.width
        val chartBottom = tileAxes?.bottom ?: (size.height - 22.dp.toPx())

        for (level in 1..steps) {
            // In compact mode the bottom step is skipped because it lies on chartBottom, which is
            // the bottom of the tile axes.
            if (level == 1 && tileAxes != null) continue
            val y = yOfStep(level, steps, padTop, chartBottom)
            // Step 1 is drawn solid and every higher step is dashed, 6px on and 6px off.
            drawLine(
                color = grid,
                start = Offset(padStart, y),
                end = Offset(chartRight, y),
                strokeWidth = 1f,
                pathEffect = if (level == 1) null else PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f),
            )
        }
        // Labels go on the bottom, middle and top steps. For steps = 5 these are 1, 3 and 5. For
        // steps = 4, integer division gives 1, 2 and 4.
        listOf(1, (steps + 1) / 2, steps).forEach { level ->
            val labelText = faces.getOrNull(level - 1) ?: return@forEach
            val textLayout = measurer.measure(labelText, yLabelStyle)
            // Each label is right-aligned a small gap left of padStart and centred vertically on
            // its step.
            drawText(
                textLayoutResult = textLayout,
                topLeft = Offset(
                    x = padStart - textLayout.size.width - (if (compact) 3.dp.toPx() else 8.dp.toPx()),
                    y = yOfStep(level, steps, padTop, chartBottom) - textLayout.size.height / 2f,
                ),
            )
        }
        // Each cell gets an equal slot and its dot sits at the slot centre. For a plot 300px wide
        // with 10 cells, slot = 30, so cell 0 sits at padStart + 15.
        val slot = (chartRight - padStart) / cells.size.coerceAtLeast(1)
        cells.forEachIndexed { i, cell ->
            val level = cell.level ?: return@forEachIndexed
            drawCircle(dotColor, radius = if (compact) 2.5f.dp.toPx() else 4.dp.toPx(), center = Offset(padStart + slot * (i + 0.5f), yOfStep(level, steps, padTop, chartBottom)))
        }
        if (!compact) drawEdgeDates(measurer, bucketSpans, xLabelStyle, padStart, chartRight, chartBottom)
    }
}

/**
 * Maps steps linearly, with step 1 at bottom and step `steps` at top. For top = 10, bottom = 110
 * and steps = 5, step 3 gives 110 - 100 * 2 / 4 = 60. When steps is 1, the divisor is raised to 1.
 */
private fun yOfStep(step: Int, steps: Int, top: Float, bottom: Float): Float =
    bottom - (bottom - top) * (step - 1) / (steps - 1).coerceAtLeast(1)

private fun DrawScope.drawEdgeDates(
    measurer: TextMeasurer,
    buckets: List<BucketSpan>,
    style: TextStyle,
    left: Float,
    right: Float,
    bottom: Float,
) {
    // An empty list draws no dates, and once firstOrNull succeeds, last() cannot throw.
    val firstStart = buckets.firstOrNull()?.start ?: return
    val lastEnd = buckets.last().end
    // Formats day then month, so March 5 becomes "05.03".
    fun fmt(d: LocalDate) = "%02d.%02d".format(d.dayOfMonth, d.monthValue)
    val firstLayout = measurer.measure(fmt(firstStart), style)
    drawText(firstLayout, topLeft = Offset(left, bottom + 6.dp.toPx()))
    val lastLayout = measurer.measure(fmt(lastEnd), style)
    // The end date is right-aligned to the chart edge, and both dates sit 6dp below the chart
    // bottom.
    drawText(lastLayout, topLeft = Offset(right - lastLayout.size.width, bottom + 6.dp.toPx()))
}
