package ru.zalravik.shared

import java.time.LocalDateTime

/**
 * Когда приём можно отметить. Точный приём открыт за [EARLY_MINUTES] минут до срока и ещё
 * [MISS_CUTOFF_HOURS] часа после него, затем считается пропущенным.
 *
 * Гибкий приём открыт в пределах своего окна [DoseSlot.windowHours] в день приёма.
 */
object DoseWindow {
    /** За сколько минут до срока приём уже открыт. */
    const val EARLY_MINUTES: Long = 30
    /** Через сколько часов после срока приём считается пропущенным. */
    const val MISS_CUTOFF_HOURS: Long = 4

    enum class State { WAITING, OPEN, MISSED }

    fun stateOf(at: LocalDateTime, now: LocalDateTime): State = when {
        // For a dose at 09:00 the state is waiting before 08:30, open from 08:30 to 13:00
        // inclusive, and missed after 13:00.
        now.isBefore(at.minusMinutes(EARLY_MINUTES)) -> State.WAITING
        now.isAfter(at.plusHours(MISS_CUTOFF_HOURS)) -> State.MISSED
        else -> State.OPEN
    }

    /**
     * Точный [slot] проверяется по времени [at]. Гибкий — по окну своего слота в день [at]:
     * до начала окна ждём, с его конца приём пропущен.
     */
    fun stateOf(slot: DoseSlot, at: LocalDateTime, now: LocalDateTime): State {
        if (!slot.flexible) return stateOf(at, now)
        // Only the date of at matters here; its time of day is ignored.
        val day = at.toLocalDate().atStartOfDay()
        val opens = day.plusHours(slot.windowHours.first.toLong())
        val closes = day.plusHours(slot.windowHours.last.toLong())
        return when {
            now.isBefore(opens) -> State.WAITING
            // The window end is exclusive. An end of 24 means the next midnight, so ANYTIME stays
            // open all day.
            !now.isBefore(closes) -> State.MISSED
            else -> State.OPEN
        }
    }

    fun isOpen(at: LocalDateTime, now: LocalDateTime): Boolean = stateOf(at, now) == State.OPEN

    fun isOpen(slot: DoseSlot, at: LocalDateTime, now: LocalDateTime): Boolean = stateOf(slot, at, now) == State.OPEN
}
