package ru.zalravik.shared

import ru.zalravik.shared.chart.Segments

/**
 * ARGB colors for the options of categorical journal fields, for dark and light themes.
 * Pure color data.
 */
object CategoryColors {

    /**
     * Both palettes are indexed the same way, so an option keeps its position in either theme.
     */
    private val DARK = longArrayOf(0xFFB0A183, 0xFFD9A441, 0xFFC98A5E, 0xFFE8C64A, 0xFF9BC5D6, 0xFF8FC98A, 0xFFF2555A, 0xFFA98BFF)
    private val LIGHT = longArrayOf(0xFF7A6B4E, 0xFF8A6A12, 0xFF8A5730, 0xFF7C760F, 0xFF3C7387, 0xFF3F7A3A, 0xFFC0272D, 0xFF6C46B0)

    /** An intensity ramp for levels 1–5 (e.g. activity). */
    private val INTENSITY_DARK = longArrayOf(0xFF5B9BF0, 0xFF4FBFA8, 0xFF7DC95C, 0xFFF2D04A, 0xFFEC8B45)
    private val INTENSITY_LIGHT = longArrayOf(0xFF2F6FC4, 0xFF128A78, 0xFF4E9A2A, 0xFFC29A08, 0xFFC25E15)

    /**
     * The level is 1-based; levels above 5 or below 1 get the last color.
     */
    fun intensity(level: Int, dark: Boolean): Long =
        (if (dark) INTENSITY_DARK else INTENSITY_LIGHT).let { p -> p.getOrElse(level - 1) { p.last() } }

    /**
     * The index is 0-based; options past the palette's end repeat its last color.
     */
    fun of(index: Int, dark: Boolean): Long {
        val palette = if (dark) DARK else LIGHT
        return palette.getOrElse(index) { palette.last() }
    }

    /** 1-based vomit option that always gets the alarm color. */
    const val VOMIT_BLOOD = 7
    /**
     * Used in both themes for the blood option, and in the light theme for top severity and urine
     * volume 1.
     */
    private const val ALARM = 0xFFC0272D

    /** Colors for each option of the metric's main categorical field. */
    fun forMetric(metric: MetricType, dark: Boolean): List<Long> {
        if (metric == MetricType.ACTIVITY) {
            // Activity uses the intensity ramp over its slot-3 scale; if that field is missing, no
            // colors.
            val levels = metric.fields.firstOrNull { it.slot == 3 }?.scaleLabels ?: emptyList()
            return levels.indices.map { intensity(it + 1, dark) }
        }
        // A segment plan's category slot wins over the first choice field; with neither there are
        // no colors.
        val slot = Segments.planFor(metric)?.category ?: categoryField(metric)?.slot ?: return emptyList()
        return forField(metric, slot, dark)
    }

    /** Colors for each option of a journal's field in [slot]; empty if the field has no
     *  labels or no color scheme. */
    fun forField(metric: MetricType, slot: Int, dark: Boolean): List<Long> {
        val field = metric.fields.firstOrNull { it.slot == slot } ?: return emptyList()
        val labels = field.scaleLabels
        if (labels.isEmpty()) return emptyList()
        return when {
            metric == MetricType.VOMIT && slot == 1 -> labels.indices.map {
                // VOMIT_BLOOD is 1-based, hence it + 1.
                if (it + 1 == VOMIT_BLOOD) ALARM else of(it, dark)
            }
            metric == MetricType.URINE && slot == 1 -> labels.indices.map {
                urineVolume(it + 1, dark)
            }
            metric == MetricType.URINE && slot == 3 -> labels.indices.map {
                urineManner(it + 1, dark)
            }
            // Closed sets stay categorical: without a scale there is no degree of deviation.
            field.kind == FieldKind.CHOICE -> labels.indices.map { of(it, dark) }
            // Scales with a normal value are colored by how far each option deviates from it.
            field.normalValue != null -> labels.indices.map {
                // Options are passed as 1-based values; deviations above 2 are capped at the
                // strongest severity color.
                severity(field.deviation((it + 1).toDouble()).coerceAtMost(2), dark)
            }
            else -> emptyList()
        }
    }

    /**
     * Any level above 1, or a negative one, gets the alarm color.
     */
    fun severity(level: Int, dark: Boolean): Long = when (level) {
        0 -> if (dark) 0xFF6BC97F else 0xFF2E8B4A
        1 -> if (dark) 0xFFE8A33D else 0xFFA9700C
        else -> if (dark) 0xFFF2555A else ALARM
    }

    /** Neutral color for a level outside the scale. */
    fun unknown(dark: Boolean): Long = if (dark) 0xFF98989B else 0xFFB7B7BA

    /**
     * Levels are 1-based; anything outside 1–4 gets a neutral-looking fallback.
     */
    fun urineVolume(level: Int, dark: Boolean): Long = when (level) {
        1 -> if (dark) 0xFFF2555A else ALARM
        2 -> if (dark) 0xFFE8A33D else 0xFFA9700C
        3 -> if (dark) 0xFF6BC97F else 0xFF2E8B4A
        4 -> if (dark) 0xFF5B9BF0 else 0xFF2F6FC4
        else -> if (dark) 0xFFB0A183 else 0xFF7A6B4E
    }

    fun urineManner(level: Int, dark: Boolean): Long = when (level) {
        1 -> if (dark) 0xFF6BC97F else 0xFF2E8B4A
        2 -> if (dark) 0xFFF2D04A else 0xFFC29A08
        3 -> if (dark) 0xFFF08A3C else 0xFFB4560E
        4 -> if (dark) 0xFFFF4A50 else 0xFFE01B24
        5 -> if (dark) 0xFFA98BFF else 0xFF6C46B0
        else -> unknown(dark)
    }

    /** The main categorical field: the first choice field in slots 1–3, if any. */
    fun categoryField(metric: MetricType): MetricField? =
        metric.fields.firstOrNull { it.kind == FieldKind.CHOICE && it.slot in 1..3 }
}
