package ru.zalravik.shared.chart

import java.time.LocalDate

/** окно графика: границы, подпись и можно ли пролистать вперёд. */
data class ChartWindow(
    val from: LocalDate,
    val to: LocalDate,
    val label: String,
    val canGoForward: Boolean,
)
