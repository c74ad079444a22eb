package com.zenranex.app.data.net

import kotlinx.serialization.Serializable

/** Ошибка в JSON-виде. */
@Serializable
data class Problem(val error: String = "")
