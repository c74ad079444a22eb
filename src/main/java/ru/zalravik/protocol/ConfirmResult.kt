/*
 * Serializable confirmation outcome; attemptsLeft may be null, and clockDiffers decodes as false
 * when absent.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmResult(
    val granted: Boolean,
    val message: String,
    val attemptsLeft: Int? = null,
    val clockDiffers: Boolean = false,
)
