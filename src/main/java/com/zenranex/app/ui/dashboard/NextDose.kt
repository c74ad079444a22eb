package com.zenranex.app.ui.dashboard

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import ru.zalravik.shared.DoseSlot

/**
 * Ближайшее напоминание о приёме для карточки дашборда.
 */
data class NextDose(
    val at: LocalDateTime,
    val slot: DoseSlot,
    /** Просрочено. */
    val due: Boolean,
    /** Кому в это же время — может быть несколько питомцев. */
    val pets: List<DosePets>,
) {
    /**
     * День и время из [at] относительно сегодняшней даты: «сегодня», «завтра»,
     * «вчера» или дата в формате дд.мм.
     */
    val whenText: String
        get() {
            val time = "%02d:%02d".format(at.hour, at.minute)
            // Counts calendar days against the device clock's current date, ignoring the hour: if
            // today is 10.03, any time on 11.03 gives 1.
            val days = ChronoUnit.DAYS.between(LocalDate.now(), at.toLocalDate())
            // Dates more than one day away show only day and month, with no year.
            return when (days) {
                0L -> "сегодня в $time"
                1L -> "завтра в $time"
                -1L -> "вчера в $time"
                else -> "%02d.%02d в %s".format(at.dayOfMonth, at.monthValue, time)
            }
        }
}
