package ru.zalravik.shared.chart

import java.time.LocalDate

/** Одна точка графика: дата bucket и агрегат по нему. */
data class ChartPoint(
    val date: LocalDate,
    val value: Double,
    val count: Int,
    /**
     * Разброс значений, из которых собрана точка; по умолчанию совпадает с [value].
     */
    val min: Double = value,
    val max: Double = value,
) {
    /** Есть ли вообще на что раскладывать: у одного замера размаха нет. */
    val hasSpread: Boolean get() = max - min > 0.0
}
