package com.zenranex.app.data.net

import kotlinx.serialization.Serializable

// Данные пользователя, которые клиент читает.
@Serializable
data class Me(val email: String? = null, val timezone: String? = null)
