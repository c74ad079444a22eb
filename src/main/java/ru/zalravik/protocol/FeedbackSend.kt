package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * Отправка сообщения обратной связи.
 *
 * [fileId] — идентификатор прикреплённого файла.
 */
@Serializable
data class FeedbackSend(
    val text: String = "",
    val fileId: String? = null,
)
