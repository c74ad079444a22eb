package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/** Ответ на загрузку файла обратной связи. */
@Serializable
data class FeedbackUploaded(val file: FeedbackFileView)
