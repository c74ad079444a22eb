package ru.zalravik.shared.chart

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

/**
 * Математика оси Y графика.
 */
object Axis {
    const val STEPS = 3.0
    private const val MAX_DECIMALS = 2
    private const val MIN_COUNT_TOP = 3.0

    /**
     * Верх шкалы для счётчика: кратный трём и не меньше [MIN_COUNT_TOP].
     */
    fun countTop(highest: Double): Double {
        // Example: highest 4.2 needs 5, which is rounded up to 6. Anything up to 3 gives 3.
        val need = max(MIN_COUNT_TOP, ceil(highest))
        return ceil(need / STEPS) * STEPS
    }

    /**
     * Сколько дробных знаков нужно подписям делений, чтобы они не сливались. Берём минимум дробных
     * цифр от [base] вверх до [MAX_DECIMALS], при котором все подписи разные.
     */
    fun labelDecimals(top: Double, base: Int, divisions: Int = STEPS.toInt()): Int {
        // If base exceeds MAX_DECIMALS the range is empty and base is returned. For top 1 over 3
        // divisions, 0 decimals give 0, 0, 0, 1, so 1 decimal is chosen.
        for (d in base..MAX_DECIMALS) {
            val labels = (0..divisions).map { ChartData.format(top * it / divisions, d) }
            if (labels.toSet().size == labels.size) return d
        }
        return max(base, MAX_DECIMALS)
    }

    /**
     * Верх шкалы и число делений: для дробных значений верх берётся по максимуму ([tight]),
     * для целых (`wholeOnly`) — 3, 4 на два деления или кратный трём ([countTop]).
     */
    fun plan(highest: Double, wholeOnly: Boolean): Plan = when {
        !wholeOnly -> Plan(tight(highest), STEPS.toInt())
        else -> {
            val n = max(1.0, ceil(highest))
            when {
                n <= STEPS -> Plan(STEPS, STEPS.toInt())
                // Splitting 4 into 2 divisions keeps the ticks whole (0, 2, 4), where countTop
                // would give 6.
                n == 4.0 -> Plan(4.0, 2)
                else -> Plan(countTop(n), STEPS.toInt())
            }
        }
    }

    /** Верх шкалы и число делений: два числа, выведенные вместе. */
    data class Plan(val top: Double, val divisions: Int)

    /** Верх шкалы точно по максимуму; при неположительном максимуме — 1. */
    fun tight(highest: Double): Double {
        return if (highest <= 0.0) 1.0 else highest
    }

    /** Округление вверх до «красивого» числа вида 1, 2, 2.5, 5 или 10 на степень десяти. */
    fun nice(value: Double): Double {
        if (value <= 0) return 1.0
        // Example: 340 gives f 3.4, which rounds to 500.
        val pow = 10.0.pow(floor(log10(value)))
        val f = value / pow
        return when {
            f <= 1 -> 1.0
            f <= 2 -> 2.0
            f <= 2.5 -> 2.5
            f <= 5 -> 5.0
            else -> 10.0
        } * pow
    }
}
