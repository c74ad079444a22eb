package com.zenranex.app.data.entity

import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.DoseUnit
import ru.zalravik.shared.Dosing

/**
 * Приём препарата в заданном слоте.
 */
data class MedicationIntake(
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
    val sync: SyncMeta = SyncMeta()
) {
    /**
     * Formats this intake's own dose fields, not the Medication's, so the text can differ from the
     * course's current dose.
     */
    val doseText: String get() = Dosing.format(doseAmount, doseUnit)
}
