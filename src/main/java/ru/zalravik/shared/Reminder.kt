package ru.zalravik.shared

import java.time.LocalDate

/**
 * Напоминание о прививке/антипаразиталке для конкретного питомца, уже с готовым текстом.
 * [notificationId] строится из питомца, вида напоминания и типа лечения.
 */
data class Reminder(
    val petId: Long,
    val petName: String,
    val kind: ReminderKind,
    val treatmentType: TreatmentType?,   // null для PRE_VACCINATION_ANTIPARASITIC (обобщённое напоминание)
    val product: String?,
    val dueDate: LocalDate,
    val daysLeft: Long,
    val title: String,
    val message: String,
    val severity: Severity,
) {
    /**
     * Masked to 0..65535, so the id is never negative. Ordinals feed the sum, so reordering either
     * enum changes every id.
     */
    val notificationId: Int
        get() = ((petId.toInt() * 31 + kind.ordinal * 7 + (treatmentType?.ordinal ?: 0)) and 0xFFFF)
}
