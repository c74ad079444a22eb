/*
 * Stores a pet's medication course as a Room row: dose, daily slots, every-N-days rhythm and a
 * date range. Rows are deleted with their Pet by cascade, and uuid must be unique. Slots are kept
 * as one string and parsed on each read. isDueOn combines the date range with the rhythm, while
 * isActiveOn checks only the range.
 */
package com.zenranex.app.data.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDate
import java.time.temporal.ChronoUnit

import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.DoseUnit
import ru.zalravik.shared.Dosing

/**
 * Препарат, курс лечения — «что и когда давать». Слоты приёма хранятся строкой.
 */
@Entity(
    tableName = "medications",
    foreignKeys = [ForeignKey(
        entity = Pet::class, parentColumns = ["id"], childColumns = ["petId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index(value = ["petId"]), Index(value = ["uuid"], unique = true)],
)
data class Medication(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val petId: Long,
    val name: String,
    val doseAmount: Double = 1.0,
    val doseUnit: DoseUnit = DoseUnit.TABLET,
    val slots: String = "MORNING",
    val everyNDays: Int = 1,
    val startDate: LocalDate,
    val endDate: LocalDate? = null,                 // null = без конца
    val critical: Boolean = false,
    val note: String? = null,
    @Embedded
    val sync: SyncMeta = SyncMeta()
) {
    /**
     * Parsed again on every access, not cached.
     */
    val slotList: List<DoseSlot> get() = DoseSlot.parse(slots)
    val isIndefinite: Boolean get() = endDate == null
    val doseText: String get() = Dosing.format(doseAmount, doseUnit)

    /** Назначен ли препарат на [day] по ритму и срокам курса. */
    fun isDueOn(day: LocalDate): Boolean {
        if (day.isBefore(startDate)) return false
        // The end date is inclusive, and a null end never stops the course.
        endDate?.let { if (day.isAfter(it)) return false }
        // A zero or negative everyNDays is treated as 1 (daily), which also keeps the modulo below
        // from dividing by zero.
        val step = everyNDays.coerceAtLeast(1)
        // Days are counted from startDate. With everyNDays 3, days 0, 3 and 6 are due, and day 4
        // gives 4 % 3 = 1, so it is false.
        return ChronoUnit.DAYS.between(startDate, day) % step == 0L
    }

    /** Идёт ли курс [day] (в пределах дат), без учёта ритма. */
    fun isActiveOn(day: LocalDate): Boolean =
        !day.isBefore(startDate) && (endDate == null || !day.isAfter(endDate))
}
