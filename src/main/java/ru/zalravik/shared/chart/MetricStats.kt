package ru.zalravik.shared.chart

/** Агрегаты по ряду метрики + число записей (для мин/макс/итого). */
data class MetricStats(
    val min: Double?, val max: Double?, val avg: Double?,
    val last: Double?, val total: Double?, val count: Int,
)
