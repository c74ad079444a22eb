package ru.zalravik.shared

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The single point where a dose's identity is assembled: the medication, the local
 * day of the dose in [zone], and its slot.
 */
object DoseIdentity {

    /**
     * The day depends on the zone: one instant can fall on different days, so keys match only if
     * callers pass the same zone.
     */
    fun <T> of(medication: T, dueAtMillis: Long, slot: DoseSlot, zone: ZoneId): DoseKey<T> =
        of(medication, Instant.ofEpochMilli(dueAtMillis), slot, zone)

    /** Use when the platform API has already produced the scheduled instant. */
    fun <T> of(medication: T, dueAt: Instant, slot: DoseSlot, zone: ZoneId): DoseKey<T> =
        DoseKey(medication, dueAt.atZone(zone).toLocalDate(), slot)

    /** Use when only the day and slot are known. */
    fun <T> of(medication: T, day: LocalDate, slot: DoseSlot): DoseKey<T> =
        DoseKey(medication, day, slot)
}
