/*
 * Serializable invitation record with email, remaining attempts and expiry, the expiry kept as a
 * string.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InvitationView(
    val email: String,
    val attemptsLeft: Int,
    val expiresAt: String,
)
