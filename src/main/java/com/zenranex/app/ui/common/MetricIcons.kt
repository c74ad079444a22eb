/*
 * Builds stroke-only vector icons from path strings and keeps each one after it is first parsed.
 * Metric icons are cached by MetricType and quick-entry icons by their raw path string, in plain
 * mutable maps with no synchronization. The fixed screen icons are lazy properties. strokeIcon
 * uses a 24×24 viewport and wideStrokeIcon a 32×24 one; both stroke in solid black.
 */
package com.zenranex.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import com.zenranex.app.ui.theme.LocalDarkTheme
import ru.zalravik.shared.MetricIcons
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.QuickEntry

/** Кэш разобранных иконок метрик. */
private val iconCache = mutableMapOf<MetricType, ImageVector>()

/** То же для иконок быстрого ввода, ключ по сырому path. */
private val quickIconCache = mutableMapOf<String, ImageVector>()

/** Иконка метрики; при отсутствии path — пустой вектор. */
val MetricType.icon: ImageVector
    get() = iconCache.getOrPut(this) { strokeIcon(key, MetricIcons.pathFor(this).orEmpty()) }

/** Иконка варианта быстрого ввода; `null`, если у варианта нет path. */
fun quickIcon(option: QuickEntry.Option): ImageVector? {
    // An option without a path gets no icon at all, while a MetricType without one gets an empty
    // vector.
    val path = option.icon ?: return null
    // The cache key is the path, not the option. Options with the same path share one vector,
    // which keeps the name of whichever option was built first.
    return quickIconCache.getOrPut(path) { strokeIcon("quick_${option.value}", path) }
}

/** Вектор из одного stroke-path во вьюпорте 24×24. */
private fun strokeIcon(name: String, path: String): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).addPath(
    pathData = PathParser().parsePathString(path).toNodes(),
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.6f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
).build()

/** Акцентный цвет метрики для текущей темы. */
@Composable
fun MetricType.accent(): Color {
    // Reading the composition local makes callers recompose when the theme flag changes.
    val dark = LocalDarkTheme.current
    // In a dark theme the colour is colorArgb; otherwise it is colorLightArgb.
    return Color(if (dark) colorArgb else colorLightArgb)
}

/** Вектор из одного stroke-path во вьюпорте 32×24. */
private fun wideStrokeIcon(name: String, path: String): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 32.dp,
    defaultHeight = 24.dp,
    viewportWidth = 32f,
    viewportHeight = 24f,
).addPath(
    pathData = PathParser().parsePathString(path).toNodes(),
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.5f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
).build()

/**
 * The lazy delegate parses the path on first read only; every later read returns the same vector.
 */
val TreatmentsIcon: ImageVector by lazy {
    strokeIcon(
        "treatments",
        "M18.3 2.3 21.7 5.7M20.4 3.6 17.6 6.4M16.1 4.9 19.1 7.9 13.4 13.6 10.4 10.6ZM15 7.4 16.6 9M11.9 12.1 4.8 19.2",
    )
}

val MedicationsIcon: ImageVector by lazy {
    strokeIcon(
        "medications",
        "M6.6 12.6 12.6 6.6a3.4 3.4 0 0 1 4.8 4.8L11.4 17.4a3.4 3.4 0 0 1-4.8-4.8ZM9.6 9.6 14.4 14.4",
    )
}

val PetProfileIcon: ImageVector by lazy {
    strokeIcon(
        "pet_profile",
        "M7.2 8.6 6.3 3.9 11 6.4M16.8 8.6 17.7 3.9 13 6.4M5.8 12.8a6.2 6.2 0 0 1 12.4 0 6.2 6.2 0 0 1-12.4 0ZM9.9 12.6 9.9 13.3M14.1 12.6 14.1 13.3M10.9 14.9 12 16 13.1 14.9",
    )
}

val PersonIcon: ImageVector by lazy {
    strokeIcon(
        "person",
        "M8.9 8.4a3.1 3.1 0 0 1 6.2 0 3.1 3.1 0 0 1-6.2 0ZM5.1 19.6a6.9 5.2 0 0 1 13.8 0",
    )
}

val FeedbackIcon: ImageVector by lazy {
    strokeIcon(
        "feedback",
        "M5 6.5a2 2 0 0 1 2-2h10a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2h-6.5L7 18.5v-3a2 2 0 0 1-2-2ZM8.5 9h7M8.5 12h4.5",
    )
}
