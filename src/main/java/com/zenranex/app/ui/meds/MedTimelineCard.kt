/*
 * Draws a medication timeline card in Compose. Period chips report the chosen day count through
 * onDays. The card never changes state itself, so the caller must supply a new TimelineState. Each
 * entry in state.rows becomes a name column plus a Canvas track, and drawBar paints one bar per
 * entry in row.bars. TimelineAxis then draws date ticks underneath. Bars and ticks are both scaled
 * over state.from..state.to, and both track and axis reserve NAME_WIDTH on the left before taking
 * the remaining width. That way a tick's x and a bar's x share one origin and scale.
 */
package com.zenranex.app.ui.meds

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenranex.app.ui.common.AppFilterChip

import java.time.temporal.ChronoUnit

import ru.zalravik.shared.chart.MedTimeline
import ru.zalravik.shared.chart.TimelineBar

/** Минимум в пикселях, на котором дробный блок всё ещё виден на треке. */
private const val MIN_BAR_PX = 3f

/**
 * Each chip's day count is passed to onDays and also compared with state.days to mark the selected
 * chip, so a state.days missing from this list leaves no chip selected.
 */
private val SPANS = listOf(
    "7 дн." to 7L,
    "30 дн." to 30L,
    "6 мес." to 182L,
    "Год" to 365L,
)

/** Ширина колонки с названиями; такой же отступ оставляет и ось. */
private val NAME_WIDTH: Dp = 104.dp
/**
 * drawBar insets each bar by 3dp at top and bottom, so at 22dp the bars are 16dp tall.
 */
private val TRACK_HEIGHT: Dp = 22.dp
/**
 * Labels are drawn 9dp below the top, leaving roughly 17dp for the 9sp text.
 */
private val AXIS_HEIGHT: Dp = 26.dp

/**
 * Карточка-график назначений: чипы сверху переключают период, каждое назначение —
 * блок в строке своего препарата, под строками — ось с датами.
 */
@Composable
fun MedTimelineCard(
    state: TimelineState,
    onDays: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SPANS.forEach { (label, days) ->
                AppFilterChip(
                    selected = state.days == days,
                    onClick = { onDays(days) },
                    text = label,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // This return leaves MedTimelineCard entirely because Column is inline, so the period
        // label, rows and axis are skipped while the chips stay usable.
        if (state.rows.isEmpty()) {
            Text(
                "В этот период назначений не было.",
                modifier = Modifier.padding(top = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return
        }

        Text(
            state.label,
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The theme is read here because the Canvas draw lambda is not composable and cannot read
        // MaterialTheme.
        val trackBg = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
        state.rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    row.name,
                    modifier = Modifier.width(NAME_WIDTH),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Canvas(
                    Modifier
                        .weight(1f)
                        .height(TRACK_HEIGHT),
                ) {
                    // With no topLeft or size given, the rounded background fills the whole
                    // canvas, so the track shows even where no bar covers it.
                    drawRoundRect(
                        color = trackBg,
                        cornerRadius = CornerRadius(4.dp.toPx()),
                    )
                    row.bars.forEach { bar ->
                        drawBar(bar, row.colorArgb, state)
                    }
                }
            }
        }

        // Ось: отсчёт под ту же ширину гутера, что и у строк, иначе тики «съедут» от своих блоков.
        TimelineAxis(state)
    }
}

/**
 * Один блок-назначение: от границы до границы, цветом препарата, дробно по краям
 * (openStart/openEnd), со штриховкой, если отменено, и со светлой обводкой, если критично.
 */
private fun DrawScope.drawBar(
    bar: TimelineBar,
    colorArgb: Long,
    state: TimelineState,
) {
    // start and endInclusive are treated as fractions of the period's width. For example, with a
    // 300px track, 0.25..0.5 gives x0 = 75, x1 = 150 and w = 75.
    val range = MedTimeline.span(bar, state.from, state.to)
    // Фракции → пиксели. MIN_BAR_PX не даёт короткому блоку исчезнуть.
    val x0 = range.start.toFloat() * size.width
    val x1 = range.endInclusive.toFloat() * size.width
    // A bar narrower than 3px is widened to 3px from x0, but x1 is left as it was.
    val w = (x1 - x0).coerceAtLeast(MIN_BAR_PX)
    // toInt keeps the low 32 bits, so colorArgb is read as a packed ARGB value such as 0xFF3366CC.
    val color = Color(colorArgb.toInt())
    val cornerPx = 4.dp.toPx()
    val top = 3.dp.toPx()
    val barHeight = (size.height - 2 * top)

    // Основной блок: скруглённый по всему корпусу.
    drawRoundRect(
        color = color,
        topLeft = Offset(x0, top),
        size = Size(w, barHeight),
        cornerRadius = CornerRadius(cornerPx),
    )

    // Дробная кромка: тот же цвет, но без скругления со стороны обрыва (не дорисовывает
    // «конец», которого нет).
    val edgeW = 4.dp.toPx().coerceAtMost(w)
    // This square patch covers the left rounded corners, so a bar that continues past the period
    // looks cut off rather than ended. edgeW is capped at w so the patch never exceeds the bar.
    if (bar.openStart) {
        drawRect(color, topLeft = Offset(x0, top), size = Size(edgeW, barHeight))
    }
    if (bar.openEnd) {
        // The right patch is anchored at x1, the unadjusted end, rather than at x0 + w.
        drawRect(color, topLeft = Offset(x1 - edgeW, top), size = Size(edgeW, barHeight))
    }

    // Отменённое назначение — штриховка поверх блока.
    if (bar.cancelled) {
        // The clip keeps the diagonal hatch lines inside the bar. Each line spans barHeight
        // horizontally, so starting at x0 - barHeight and running until x0 + w + barHeight covers
        // both corners. Lines repeat every 5dp.
        clipRect(left = x0, top = top, right = x0 + w, bottom = top + barHeight) {
            val step = 5.dp.toPx()
            var x = x0 - barHeight
            while (x < x0 + w + barHeight) {
                drawLine(
                    color = Color.White.copy(alpha = 0.5f),
                    start = Offset(x, top + barHeight),
                    end = Offset(x + barHeight, top),
                    strokeWidth = 1.dp.toPx(),
                )
                x += step
            }
        }
    }

    // Критичное назначение — светлая обводка по контуру блока.
    if (bar.critical) {
        // The outline is drawn last, so it sits on top of the edge patches and the hatching.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.75f),
            topLeft = Offset(x0, top),
            size = Size(w, barHeight),
            cornerRadius = CornerRadius(cornerPx),
            style = Stroke(width = 1.5.dp.toPx()),
        )
    }
}

/** Ось под строками: крупные метки — длинной засечкой, мелкие — короткой; подпись, если есть. */
@Composable
private fun TimelineAxis(state: TimelineState) {
    val measurer = rememberTextMeasurer()
    val tickColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
    val minorColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    // This is an inclusive day count: from the 1st to the 7th gives 6 + 1 = 7.
    val spanDays = ChronoUnit.DAYS.between(state.from, state.to) + 1L

    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The empty box matches the name column, so the axis canvas starts where the tracks start.
        Box(Modifier.width(NAME_WIDTH))
        Canvas(Modifier.weight(1f).height(AXIS_HEIGHT)) {
            state.ticks.forEach { tick ->
                // Тик ставится по центру своего дня.
                val offset = ChronoUnit.DAYS.between(state.from, tick.date) + 0.5f
                // Each tick sits at the centre of its day. For example, with from on the 1st, a
                // tick on the 4th, spanDays = 7 and a 280px width: offset = 3.5 and x = 3.5 / 7 *
                // 280 = 140.
                val x = offset / spanDays * size.width
                drawLine(
                    color = if (tick.major) tickColor else minorColor,
                    start = Offset(x, 0f),
                    end = Offset(x, (if (tick.major) 7 else 4).dp.toPx()),
                    strokeWidth = if (tick.major) 1.5.dp.toPx() else 1.dp.toPx(),
                )
                // The label is centred on the tick, then clamped to 0..(width − labelWidth). When
                // a label is wider than the canvas, the upper bound becomes 0 and the label starts
                // at the left edge.
                tick.label?.let { text ->
                    val layout = measurer.measure(
                        text,
                        TextStyle(color = labelColor, fontSize = 9.sp),
                    )
                    drawText(
                        layout,
                        topLeft = Offset(
                            (x - layout.size.width / 2f).coerceIn(
                                0f,
                                (size.width - layout.size.width).coerceAtLeast(0f),
                            ),
                            9.dp.toPx(),
                        ),
                    )
                }
            }
        }
    }
}
