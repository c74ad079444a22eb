/*
 * Draws a quick-entry panel for a metric: large buttons for the options of its first QuickEntry
 * slot and, when a second slot exists, smaller buttons for that slot. With one slot, tapping a
 * first-slot button saves straight away. With two slots, the first tap holds the choice in
 * remembered state, and a second-slot tap saves both values as a slot-to-value map, then clears
 * the choice. QuickButton draws every button in both grids. QuickEntrySection sends each saved map
 * to the view model and raises a flash flag.
 */
package com.zenranex.app.ui.metric

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenranex.app.ui.common.accent
import com.zenranex.app.ui.common.fieldColors
import com.zenranex.app.ui.common.quickIcon
import com.zenranex.app.ui.theme.accentOutline

import ru.zalravik.shared.MetricType
import ru.zalravik.shared.QuickEntry

@Composable
fun QuickEntryPanel(metric: MetricType, onSave: (Map<Int, Int>) -> Unit) {
    // Nothing is drawn when the metric has no slots, or when its first slot has no options,
    // because both early returns leave the composable empty.
    val slots = QuickEntry.slots(metric)
    if (slots.isEmpty()) return
    val firstOptions = QuickEntry.optionsFor(metric, slots[0])
    if (firstOptions.isEmpty()) return
    // A missing second slot gives an empty list, and that empty list switches the first-slot
    // buttons into single-tap save mode.
    val secondOptions = slots.getOrNull(1)?.let { QuickEntry.optionsFor(metric, it) } ?: emptyList()
    val colors = fieldColors(metric, slots[0])
    val accent = metric.accent()
    // Holds the value of the chosen first-slot option, or null when nothing is chosen. Keying
    // remember on metric drops any pending choice when the metric changes.
    val selected = remember(metric) { mutableStateOf<Int?>(null) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = quickHint(metric, slots),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Крупные шкалы по 4 в ряд
        firstOptions.chunked(4).forEach { rowOptions ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowOptions.forEach { option ->
                    val fieldColor = colors.getOrElse(option.value - 1) { accent }
                    QuickButton(
                        option = option,
                        accent = fieldColor,
                        selected = selected.value == option.value,
                        enabled = true,
                    ) {
                        // Without a second slot there is nothing to wait for, so the value is
                        // saved at once and the highlight is cleared.
                        if (secondOptions.isEmpty()) {
                            onSave(mapOf(slots[0] to option.value))
                            selected.value = null
                        } else {
                            // Tapping the highlighted option again clears it, while tapping a
                            // different option replaces the choice.
                            selected.value = if (selected.value == option.value) null else option.value
                        }
                    }
                }
                // Weighted spacers pad a short last row so its buttons keep the same width as full
                // rows. For example, 6 options split into rows of 4 and 2, and the second row gets
                // 2 spacers.
                repeat(4 - rowOptions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // Второй слот: доступен после выбора значения первого, сохраняет оба
        secondOptions.chunked(3).forEach { rowOptions ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowOptions.forEach { option ->
                    QuickButton(
                        option = option,
                        accent = MaterialTheme.colorScheme.onSurfaceVariant,
                        selected = false,
                        enabled = selected.value != null,
                        minHeight = 48.dp,
                    ) {
                        // Returns without saving when no first value is held; the buttons are also
                        // disabled in that state.
                        val first = selected.value ?: return@QuickButton
                        onSave(mapOf(slots[0] to first, slots[1] to option.value))
                        selected.value = null
                    }
                }
                // Pads a short row of second-slot buttons to three cells, the same way the first
                // grid pads to four.
                repeat(3 - rowOptions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Builds the hint from the labels of the fields whose slot matches, lowercased. Slots with no
 * matching field are skipped, and only the first two labels are used.
 */
private fun quickHint(metric: MetricType, slots: List<Int>): String {
    val labels = slots.mapNotNull { slot -> metric.fields.firstOrNull { it.slot == slot }?.label?.lowercase() }
    return when (labels.size) {
        0 -> "Быстрая запись"
        1 -> "Быстрая запись: ${labels[0]}"
        else -> "Быстрая запись: ${labels[0]}, затем ${labels[1]}"
    }
}

@Composable
private fun RowScope.QuickButton(
    option: QuickEntry.Option,
    accent: Color,
    selected: Boolean,
    enabled: Boolean,
    minHeight: Dp = 76.dp,
    onClick: () -> Unit,
) {
    // A selected button gets a 14% tinted container and a 2dp accent border. A disabled button is
    // also faded to 38% alpha, on top of the button's own disabled colors.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .weight(1f)
            .heightIn(min = minHeight)
            .alpha(if (enabled) 1f else 0.38f),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) accent.copy(alpha = 0.14f) else Color.Transparent,
        ),
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) accent else MaterialTheme.colorScheme.accentOutline,
        ),
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 6.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The icon is shown only when quickIcon returns one, and its tint follows the accent
            // passed in by the caller.
            quickIcon(option)?.let {
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = accent,
                )
            }
            Text(
                text = option.label,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 13.sp,
                maxLines = 2,
            )
        }
    }
}

/** Быстрая запись вверху экрана; сохранение показывает «Сохранено». */
@Composable
internal fun QuickEntrySection(metric: MetricType, viewModel: MetricViewModel, savedFlash: MutableState<Boolean>) {
    // For each save, the map goes to viewModel.quickSave first, and then savedFlash is set to
    // true. This composable only ever sets the flag to true, never back to false.
    QuickEntryPanel(metric) { values ->
        viewModel.quickSave(values)
        savedFlash.value = true
    }
}
