package ru.zalravik.shared

/**
 * Норматив: референсный диапазон и, при желании, зона наблюдения —
 * более широкие границы, за которыми отклонение считается сильным.
 *
 * Если [watchLow]/[watchHigh] не заданы, вместо них берутся [low]/[high].
 */
data class NormalRange(
    val low: Double,
    val high: Double,
    val unit: String,
    val note: String? = null,
    val watchLow: Double? = null,
    val watchHigh: Double? = null,
) {
    /** Попадает ли значение в диапазон (включая границы). */
    operator fun contains(value: Double): Boolean = value in low..high

    /** Вне нормы, но в пределах зоны наблюдения. */
    fun watches(value: Double) =
        value !in low..high &&
            value >= (watchLow ?: low) && value <= (watchHigh ?: high)

    /**
     * Степень отхода от диапазона: 0 — в норме (попали целиком),
     * 1 — вне нормы, но в зоне наблюдения, 2 — за зоной наблюдения.
     *
     * @param min самое нижнее значение
     * @param max самое верхнее значение
     */
    fun severityOf(min: Double, max: Double): Int =
        when {
            // If either watch bound is set, grading uses the watch zone. A missing side falls back
            // to low/high, so on that side the result jumps straight from 0 to 2.
            watchLow != null || watchHigh != null ->
                when {
                    min >= low && max <= high -> 0
                    min >= (watchLow ?: low) && max <= (watchHigh ?: high) -> 1
                    else -> 2
                }
            else -> {
                // Без зоны наблюдения степень считается по выходу за
                // границы как доле ширины диапазона.
                val width = (high - low).takeIf { it > 0.0 } ?: return 0
                // This is the larger overshoot on either side. With 10..20, max 22.5 gives 2.5/10
                // = 0.25, which is 1, and max 23 gives 0.3, which is 2.
                val excursion = maxOf(0.0, max - high, low - min)
                when {
                    excursion <= 0.0 -> 0
                    excursion / width <= 0.25 -> 1
                    else -> 2
                }
            }
        }

    /**
     * A single reading is graded as a span of zero width.
     */
    fun severityOf(value: Double) = severityOf(value, value)
}
