package ru.zalravik.shared.chart

import java.time.LocalDate

/** одна строка ряда: дата + до 3 значений (value1/2/3). */
data class ChartSample(
    val date: LocalDate,
    val value1: Double? = null,
    val value2: Double? = null,
    val value3: Double? = null,
) {
    /**
     * Only slots 1..3 map to values; any other slot, such as 0, gives null.
     */
    fun valueAt(slot: Int): Double? = when (slot) { 1 -> value1; 2 -> value2; 3 -> value3; else -> null }
}
