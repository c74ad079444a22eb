/*
 * Holds one pet medication record as a kotlinx-serializable data class, with its dates, timestamps
 * and slots all carried as plain strings.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class MedicationSync(
    val uuid: String,
    val petUuid: String,
    val name: String,
    val doseAmount: Double,
    val doseUnit: String,
    val slots: String,
    val everyNDays: Int,
    val startDate: String,
    val endDate: String? = null,
    val critical: Boolean = false,
    val note: String? = null,
    val updatedAt: String,
    val deletedAt: String? = null,
    val baseUpdatedAt: String? = null,
)
