package com.zenranex.app.ui.feedback

import com.zenranex.app.data.net.FeedbackAttachments
import ru.zalravik.protocol.FeedbackMessageView

/** UI-состояние раздела «Обратная связь». */
data class FeedbackState(
    val signedIn: Boolean = true,
    val loading: Boolean = true,
    val messages: List<FeedbackMessageView> = emptyList(),
    val retentionDays: Long = 30L,
    /** Подготовленное для отправки вложение. */
    val attached: FeedbackAttachments.Prepared? = null,
    val preparing: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
)
