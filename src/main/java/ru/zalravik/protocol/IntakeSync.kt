/*
 * Holds one scheduled medication dose for a pet as a serializable record, linking to other records
 * by uuid strings.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * Only the null-defaulted fields may be absent when decoding.
 */
@Serializable
data class IntakeSync(
    val uuid: String,
    val medicationUuid: String,
    val petUuid: String,
    val dueAt: String,
    val slot: String,
    val takenAt: String? = null,
    val status: String,
    val doseAmount: Double,
    val doseUnit: String,
    val note: String? = null,
    val updatedAt: String,
    val deletedAt: String? = null,
    val baseUpdatedAt: String? = null,
)
