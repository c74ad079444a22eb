/*
 * Defines a serializable record for one pet exchanged in sync, holding its identity, profile,
 * sharing details and timestamps as plain strings.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; owner then reads true and the nullable
 * fields read null.
 */
@Serializable
data class PetSync(
    val uuid: String,
    val name: String,
    val species: String,
    val breed: String? = null,
    val sex: String,
    val birthDate: String? = null,
    val photoHash: String? = null,
    val note: String? = null,
    val createdAt: String,
    val deleteRequestedAt: String? = null,
    val owner: Boolean = true,
    val sharedBy: String? = null,
    val updatedAt: String,
    val deletedAt: String? = null,
    val baseUpdatedAt: String? = null,
)
