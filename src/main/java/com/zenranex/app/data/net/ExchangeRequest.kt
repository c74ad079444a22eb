/*
 * Serializable request body carrying a code together with its verifier.
 */
package com.zenranex.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeRequest(
    val code: String,
    val verifier: String,
)
