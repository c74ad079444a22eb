/*
 * Serializable snapshot of a pet transfer between two emails, with timestamps kept as strings.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TransferView(
    val petUuid: String,
    val petName: String,
    val fromEmail: String,
    val toEmail: String,
    val offeredAt: String,
    val acceptedAt: String? = null,
    val completesAt: String? = null,
    val incoming: Boolean = false,
) {
    /**
     * True whenever completesAt is set, whatever acceptedAt holds.
     */
    val running: Boolean get() = completesAt != null
}
