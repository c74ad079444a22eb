/*
 * Converts the shared CategoryColors palette into Compose Color values. Each palette wrapper
 * passes its value and LocalDarkTheme.current to one CategoryColors call and wraps the returned
 * Int. The list variants map every element the same way. The unspecified and empty-cell colors
 * come from the MaterialTheme color scheme with reduced alpha instead.
 */
package com.zenranex.app.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenranex.app.ui.theme.LocalDarkTheme
import ru.zalravik.shared.CategoryColors
import ru.zalravik.shared.MetricType

/** Compose-обёртки над палитрой CategoryColors (общее ядро в shared). Серый — единый сигнал «прочерк/не оценено». */
@Composable
fun intensityColor(intensity: Int): Color {
    // Intensity 0 never reaches the palette and takes the outline-based grey defined below.
    if (intensity == 0) return unspecifiedColor()
    return Color(CategoryColors.intensity(intensity, LocalDarkTheme.current))
}

@Composable
fun severityColor(severity: Int): Color =
    Color(CategoryColors.severity(severity, LocalDarkTheme.current))

@Composable
fun urineVolumeColor(volume: Int): Color =
    Color(CategoryColors.urineVolume(volume, LocalDarkTheme.current))

@Composable
fun categoryColor(category: Int): Color =
    Color(CategoryColors.of(category, LocalDarkTheme.current))

@Composable
fun categoryColors(metric: MetricType): List<Color> =
    CategoryColors.forMetric(metric, LocalDarkTheme.current).map { Color(it) }

@Composable
fun urineMannerColor(manner: Int): Color =
    Color(CategoryColors.urineManner(manner, LocalDarkTheme.current))

@Composable
fun fieldColors(metric: MetricType, fieldIndex: Int): List<Color> =
    CategoryColors.forField(metric, fieldIndex, LocalDarkTheme.current).map { Color(it) }

@Composable
fun unspecifiedColor(): Color {
    val isDark = LocalDarkTheme.current
    // Outline is 70% opaque in the dark theme and 50% in the light theme.
    return MaterialTheme.colorScheme.outline.copy(alpha = if (isDark) 0.7f else 0.5f)
}

/** Цвет ячейки без заполненных полей — приглушённый, единый в обеих темах. */
@Composable
fun emptyCellColor(): Color =
    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
