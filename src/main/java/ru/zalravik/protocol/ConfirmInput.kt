/*
 * Serializable pair of an email and a code; a field missing on decode becomes an empty string.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmInput(val email: String = "", val code: String = "")
