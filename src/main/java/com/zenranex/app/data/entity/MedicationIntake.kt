/*
 * Records one intake of a medication in a single slot as a Room row, with a due time and an
 * optional taken time. Rows are deleted with their Medication by cascade. petId is stored and
 * indexed alongside, so intakes can be looked up by pet without the medication.
 */
package com.zenranex.app.data.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.DoseUnit
import ru.zalravik.shared.Dosing

/**
 * Приём препарата в заданном слоте.
 */
@Entity(
    tableName = "med_intakes",
    foreignKeys = [ForeignKey(
        entity = Medication::class, parentColumns = ["id"], childColumns = ["medicationId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index(value = ["medicationId"]), Index(value = ["petId"]), Index(value = ["uuid"], unique = true)],
)
/**
 * status defaults to TAKEN even when takenAt is null.
 */
data class MedicationIntake(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val medicationId: Long,
    val petId: Long,
    val dueAt: Long,
    val slot: DoseSlot,
    val takenAt: Long? = null,
    val status: IntakeStatus = IntakeStatus.TAKEN,
    val doseAmount: Double = 1.0,
    val doseUnit: DoseUnit = DoseUnit.TABLET,
    val note: String? = null,
    @Embedded
    val sync: SyncMeta = SyncMeta()
) {
    /**
     * Formats this intake's own dose fields, not the current dose of the linked Medication.
     */
    val doseText: String get() = Dosing.format(doseAmount, doseUnit)
}
