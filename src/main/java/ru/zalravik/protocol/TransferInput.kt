/*
 * Serializable holder for one email string, which can be absent from decoded input because it has
 * a default.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TransferInput(val email: String = "")
