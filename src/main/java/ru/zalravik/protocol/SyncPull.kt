/*
 * Serializable pull reply holding a change bundle and the now string.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * visiblePets defaults to null, so decoding accepts input that omits it.
 */
@Serializable
data class SyncPull(
    val changes: SyncBundle,
    val now: String,
    val visiblePets: List<String>? = null,
)
