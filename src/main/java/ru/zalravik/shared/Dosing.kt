/*
 * Formats a dose amount with its unit's short label, rendering quarter remainders of fractional
 * units as glyphs and other amounts as plain numbers.
 */
package ru.zalravik.shared

import kotlin.math.abs

object Dosing {
    /** Шаги дозы для таблеток. */
    val TABLET_STEPS = listOf(0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0)

    private val FRACTIONS = mapOf(0.25 to "¼", 0.5 to "½", 0.75 to "¾")

    fun format(amount: Double, unit: DoseUnit): String {
        val body = if (unit.fractional) {
            // Truncated toward zero: 1.5 gives whole 1 and rest 0.5, printed as "1½ таб".
            val whole = amount.toInt()
            val rest = amount - whole
            // Плавучка, поэтому совпадение с точностью, а не с равенством.
            val fraction = FRACTIONS.entries.firstOrNull { (f, _) -> abs(f - rest) < 0.001 }?.value
            when {
                // A remainder such as 0.3 matches no glyph, so 1.3 prints as "1.3".
                fraction == null -> plain(amount)
                whole == 0 -> fraction
                else -> "$whole$fraction"
            }
        } else {
            plain(amount)
        }
        return "$body ${unit.short}"
    }

    /** 2.0 → "2", 0.5 → "0.5". */
    private fun plain(value: Double): String {
        val whole = value.toLong()
        return if (abs(value - whole) < 0.001) whole.toString()
        else value.toString().trimEnd('0').trimEnd('.')
    }
}
