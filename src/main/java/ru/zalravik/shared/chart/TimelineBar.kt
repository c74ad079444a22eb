package ru.zalravik.shared.chart

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Участок на шкале времени с концами `from` и `to` включительно.
 */
data class TimelineBar(
    val from: LocalDate,
    val to: LocalDate,
    val doseText: String,
    val critical: Boolean,
    val takenCount: Int,
    val openStart: Boolean,
    val openEnd: Boolean,
    /** Курс отменён. */
    val cancelled: Boolean = false,
) {
    /**
     * Both ends count: 1 to 7 March gives 7, and from equal to to gives 1.
     */
    val days: Long
        get() = ChronoUnit.DAYS.between(from, to) + 1
}
