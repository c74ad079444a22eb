package com.zenranex.app.domain

import com.zenranex.app.data.entity.Medication
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import ru.zalravik.shared.DoseSlot

/** One planned dose: which medication, in which slot, on [date] at [at]. */
data class ScheduledDose(
    val medication: Medication,
    val slot: DoseSlot,
    val date: LocalDate,
    val at: LocalTime,
) {
    /** Planned time in epoch milliseconds, in the system time zone. */
    val dueAt: Long
        get() = date.atTime(at).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}
