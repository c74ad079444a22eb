package com.zenranex.app.ui.feedback

import com.zenranex.app.data.net.FeedbackAttachments
import ru.zalravik.protocol.FeedbackMessageView
import ru.zalravik.shared.Feedback

/** UI-состояние раздела «Обратная связь». */
data class FeedbackState(
    val signedIn: Boolean = true,
    val loading: Boolean = true,
    val messages: List<FeedbackMessageView> = emptyList(),
    val retentionDays: Long = Feedback.RETENTION_DAYS,
    /** Подготовленное для отправки вложение. */
    val attached: FeedbackAttachments.Prepared? = null,
    val preparing: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
)
