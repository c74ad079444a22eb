/*
 * Serializable record of a uuid and a reason text, with a conflict flag that stays false unless
 * set.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SyncRejection(
    val uuid: String,
    val reason: String,
    val conflict: Boolean = false,
)
