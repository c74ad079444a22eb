package com.zenranex.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenranex.app.ui.theme.accentOutline

/** Общая форма чипов: чуть скругление, без пилюли. */
private val ChipShape = RoundedCornerShape(11.dp)

/**
 * Общий фильтр-чип: фон — прозрачный поверх экрана,
 * активное состояние — акцентная обводка и лёгкая тонировка основным цветом.
 * Текст по центру; стиль и размер задают [style] и [modifier].
 */
@Composable
fun AppFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.labelMedium,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Both chip states set their colours and border here, so the look does not depend on
    // FilterChip defaults. The unselected chip stays transparent, and the selected one is tinted
    // with primary at 16% alpha.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text,
                style = style,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        modifier = modifier,
        shape = ChipShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color.Transparent,
            labelColor = colorScheme.onSurface,
            selectedContainerColor = colorScheme.primary.copy(alpha = 0.16f),
            selectedLabelColor = colorScheme.primary,
        ),
        // Активный чип — акцентная обводка, неактивный — обычная.
        border = BorderStroke(1.dp, if (selected) colorScheme.accentOutline else colorScheme.outline),
    )
}

/** Ассист-чип в том же стиле, что [AppFilterChip]: прозрачный фон и акцентная обводка. */
@Composable
fun AppAssistChip(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    // An assist chip has no selected state, so it always uses the accent outline and primary text.
    // ChipShape keeps it matching the filter chips.
    AssistChip(
        onClick = onClick,
        label = { Text(text, style = MaterialTheme.typography.labelMedium) },
        modifier = modifier,
        shape = ChipShape,
        colors = AssistChipDefaults.assistChipColors(
            containerColor = Color.Transparent,
            labelColor = colorScheme.primary,
        ),
        // Та же обводка, что у выбранного фильтр-чипа.
        border = BorderStroke(1.dp, colorScheme.accentOutline),
    )
}
