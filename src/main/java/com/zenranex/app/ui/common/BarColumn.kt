package com.zenranex.app.ui.common

import androidx.compose.ui.graphics.Color

/**
 * Один столбик [BarChart]: доли снизу вверх (величина и цвет), [flagged] — точка-пометка над ним.
 */
data class BarColumn(
    val parts: List<Pair<Double, Color>>,
    val flagged: Boolean = false,
) {
    /** Высота всего столбика: сумма долей. */
    val total: Double get() = parts.sumOf { it.first }
}
