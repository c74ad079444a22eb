package ru.zalravik.shared.chart

import java.time.LocalDate

/**
 * One tick on the date axis. Label stays null for unlabelled ticks.
 */
data class AxisTick(
    val date: LocalDate,
    /** Более заметная засечка. */
    val major: Boolean,
    /** Короткая подпись или null. */
    val label: String?,
)
