/*
 * Serializable input with one email field, defaulted so decoding succeeds when that field is
 * absent.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

@Serializable
data class InviteInput(
    val email: String = "",
)
