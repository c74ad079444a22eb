package com.zenranex.app.data.net

import kotlinx.serialization.Serializable

/**
 * Response of the token exchange: the issued [token] and, when present, the account [email].
 */
@Serializable
data class ExchangeResponse(
    val token: String,
    val email: String? = null,
)
