package com.zenranex.app.data.net

import kotlinx.serialization.Serializable

// Тело ответа с ошибкой, мы только читаем error.
@Serializable
data class FeedbackProblem(val error: String? = null)
