package ru.zalravik.shared.chart

import java.time.LocalDate

/**
 * Интервал дат, который покрывает одна точка графика: от [start] до [end].
 */
data class BucketSpan(val start: LocalDate, val end: LocalDate)
