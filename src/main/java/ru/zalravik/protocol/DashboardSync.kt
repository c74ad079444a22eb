/*
 * Serializable record of a pet's metrics string with timestamps; baseUpdatedAt may be omitted and
 * then defaults to null.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DashboardSync(
    val petUuid: String,
    val metrics: String,
    val updatedAt: String,
    val baseUpdatedAt: String? = null,
)
