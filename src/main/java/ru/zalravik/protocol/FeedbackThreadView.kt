package ru.zalravik.protocol

import kotlinx.serialization.Serializable
import ru.zalravik.shared.Feedback

/** Переписка обратной связи и срок хранения файлов в ней, в днях. */
@Serializable
data class FeedbackThreadView(
    val messages: List<FeedbackMessageView> = emptyList(),
    val retentionDays: Long = Feedback.RETENTION_DAYS,
)
