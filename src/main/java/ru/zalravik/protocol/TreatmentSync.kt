package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * Wire form of a treatment record.
 * [dose], [intervalWeeks], [note], [deletedAt] and [baseUpdatedAt] are optional and default to null.
 */
@Serializable
data class TreatmentSync(
    val uuid: String,
    val petUuid: String,
    val type: String,
    val date: String,
    val product: String,
    val dose: String? = null,
    val intervalKind: String,
    val intervalWeeks: Int? = null,
    val note: String? = null,
    val updatedAt: String,
    val deletedAt: String? = null,
    val baseUpdatedAt: String? = null,
)
