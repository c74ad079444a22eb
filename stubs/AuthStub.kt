// Stands for: the sign-in provider (its browser page is not rebuilt: /start signs in the
// configured account at once) and the server's session endpoints: providers, agreement,
// one-time codes exchanged for tokens (PKCE S256), /api/me and logout.
package com.zenranex.stubs

import com.zenranex.app.data.net.ExchangeRequest
import com.zenranex.app.data.net.ExchangeResponse
import com.zenranex.app.data.net.Me
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.MessageDigest
import java.util.Base64
import ru.zalravik.protocol.ProviderView

/** A one-time code waiting for its exchange: whose it is and the challenge it was asked with. */
internal class PendingCode(val email: String, val challenge: String)

/** S256: base64url (no padding) of SHA-256 of the verifier. */
internal fun challengeOf(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)))

fun Route.authRoutes(stub: StubServer) {
    get("/api/auth/providers") {
        call.respond(listOf(ProviderView("yandex", "Яндекс ID")))
    }

    get("/api/agreement") {
        call.respond(stub.agreement)
    }

    // The provider's page: signs in the configured account and sends the browser back to the app.
    get("/api/auth/{provider}/start") {
        val challenge = call.request.queryParameters["challenge"]
        val email = stub.signInAs
        when {
            challenge.isNullOrBlank() -> call.respond(HttpStatusCode.BadRequest)
            email == null -> call.respondRedirect("zalravik://auth?error=closed")
            else -> {
                val code = StubServer.newSecret()
                synchronized(stub) { stub.codes[code] = PendingCode(email, challenge) }
                call.respondRedirect("zalravik://auth?code=$code")
            }
        }
    }

    // A code is good once, and only with the verifier whose hash was the challenge.
    post("/api/auth/app/exchange") {
        val request = call.receive<ExchangeRequest>()
        val pending = synchronized(stub) { stub.codes.remove(request.code) }
        if (pending == null || challengeOf(request.verifier) != pending.challenge) {
            call.respond(HttpStatusCode.Unauthorized)
            return@post
        }
        call.respond(ExchangeResponse(stub.issueToken(pending.email), pending.email))
    }

    get("/api/me") {
        val email = stub.account(call) ?: return@get
        call.respond(Me(email = email))
    }

    post("/api/auth/logout") {
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")
        synchronized(stub) { stub.tokens.remove(token) }
        call.respond(HttpStatusCode.NoContent)
    }
}
