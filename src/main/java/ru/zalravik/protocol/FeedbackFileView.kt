/*
 * Serializable record describing one feedback file by id, kind, name and a Long size.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackFileView(
    val id: String,
    val kind: String,
    val name: String,
    val size: Long,
)
