package ru.zalravik.shared.chart

/** Строка графика истории: название, цвета и участки. */
data class TimelineRow(
    val name: String,
    val colorArgb: Long,
    val colorDarkArgb: Long,
    val bars: List<TimelineBar>,
)
