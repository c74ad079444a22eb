package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/** Число непрочитанных ответов обратной связи. */
@Serializable
data class FeedbackUnread(val count: Int = 0)
