package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * Сообщение переписки обратной связи.
 */
@Serializable
data class FeedbackMessageView(
    val id: Long,
    val fromAdmin: Boolean,
    val text: String,
    val at: String,
    val file: FeedbackFileView? = null,
)
