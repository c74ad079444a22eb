package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * One sync envelope, holding the rows of each synced type in its own array.
 */
@Serializable
data class SyncBundle(
    val pets: List<PetSync> = emptyList(),
    val records: List<RecordSync> = emptyList(),
    val medications: List<MedicationSync> = emptyList(),
    val intakes: List<IntakeSync> = emptyList(),
    val treatments: List<TreatmentSync> = emptyList(),
    val dashboards: List<DashboardSync> = emptyList(),
    val slotTimes: List<SlotTimeSync> = emptyList(),
) {
    /**
     * True only when all seven arrays are empty, as for a bundle built with no arguments. It
     * always agrees with size being zero, since each list size is non-negative.
     */
    val isEmpty: Boolean
        get() = pets.isEmpty() && records.isEmpty() && medications.isEmpty() &&
            intakes.isEmpty() && treatments.isEmpty() && dashboards.isEmpty() && slotTimes.isEmpty()

    /** Total row count across all arrays. */
    val size: Int
        get() = pets.size + records.size + medications.size + intakes.size + treatments.size +
            dashboards.size + slotTimes.size
}
