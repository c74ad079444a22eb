package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * An access grant: the e-mail it was given to and when it was granted.
 */
@Serializable
data class GrantView(
    val email: String,
    val grantedAt: String,
)
