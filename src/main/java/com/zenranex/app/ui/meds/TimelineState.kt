package com.zenranex.app.ui.meds

import java.time.LocalDate
import ru.zalravik.shared.chart.AxisTick
import ru.zalravik.shared.chart.TimelineRow

/** Окно и готовые ряды таймлайна; [from]/[to] — границы окна, [label] — заголовок диапазона. */
data class TimelineState(
    val days: Long = 30,
    val from: LocalDate = LocalDate.now().minusDays(29),
    val to: LocalDate = LocalDate.now(),
    val label: String = "",
    val rows: List<TimelineRow> = emptyList(),
    val ticks: List<AxisTick> = emptyList(),
)
