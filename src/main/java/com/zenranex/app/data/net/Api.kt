/*
 * Wraps one Ktor client for the backend plus helpers callers combine per request: url prefixes
 * BASE_URL, authorized adds the stored token as a bearer header, and forgetIfRejected clears that
 * token after a 401. tokenMissing lets callers check for a token before sending.
 */
package com.zenranex.app.data.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Talks to the backend server.
 */
class Api(
    private val tokens: TokenStore,
    engine: HttpClientEngine = Android.create(),
) {

    val client: HttpClient = HttpClient(engine) {
        install(ContentNegotiation) {
            // Unknown fields are skipped.
            json(Json { ignoreUnknownKeys = true })
        }
        install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT
            connectTimeoutMillis = CONNECT_TIMEOUT
            socketTimeoutMillis = REQUEST_TIMEOUT
        }
        // Non-2xx responses come back instead of throwing, so callers must check the status, as
        // forgetIfRejected does for 401.
        expectSuccess = false
    }

    /**
     * Plain concatenation: path "/a" yields BASE_URL followed by "/a", with no slash inserted.
     */
    fun url(path: String) = BASE_URL + path

    fun authorized(request: HttpRequestBuilder) {
        // With no stored token the request goes out without an Authorization header.
        tokens.token.value?.let { request.header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /** On a 401 the stored token is cleared. */
    fun forgetIfRejected(response: HttpResponse): Boolean = (response.status == HttpStatusCode.Unauthorized).also {
        if (it) tokens.clear()
    }

    fun tokenMissing() = tokens.token.value == null

    fun close() = client.close()

    companion object {
        /** The system property `zenranex.server` (e.g. a stand-in on 127.0.0.1) overrides it. */
        val BASE_URL: String get() = System.getProperty("zenranex.server") ?: "https://zenranex.example"

        private const val CONNECT_TIMEOUT = 15_000L
        private const val REQUEST_TIMEOUT = 30_000L
    }
}
