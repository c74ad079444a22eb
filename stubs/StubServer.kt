// Stands for: the app's server (the account server at Api.BASE_URL), which can't be had here.
// A small working replacement: Ktor server, data in memory, one user per token. This file holds
// its state, the HTTP wiring and the way to start it; the endpoints live in AuthStub.kt,
// SyncStub.kt and ReleaseStub.kt, and other areas add theirs as extensions (see [StubServer]).
package com.zenranex.stubs

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.routing
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import ru.zalravik.protocol.AgreementView
import ru.zalravik.protocol.AppRelease

/** Endpoints another area adds in its own file: `fun Route.sharingRoutes(stub: StubServer)`. */
typealias StubRoutes = Route.(StubServer) -> Unit

/**
 * The server's state and its HTTP face. Everything is kept in memory under one lock (`this`).
 *
 * Start it with [start] (binds 127.0.0.1 on a free port and points the app at it through the
 * `zenranex.server` property that Api.BASE_URL reads), or mount [module] in a Ktor test host.
 * [extensions] are the endpoints of other areas, e.g. `StubServer.start(Route::sharingRoutes)`.
 */
class StubServer(private val extensions: List<StubRoutes> = emptyList()) {

    /** The account that the sign-in provider's stand-in signs in; null: not invited (error=closed). */
    @Volatile var signInAs: String? = OWNER

    /** What GET /api/app/latest answers; null gives 204. */
    @Volatile var release: AppRelease? = null

    /** The consent text of GET /api/agreement. */
    @Volatile var agreement = AgreementView(
        version = "01-03-2025",
        paragraphs = listOf(
            "Мы храним адрес почты и записи дневника, чтобы они были на сайте и на других устройствах.",
            "Записи видите только вы и те, кому вы открыли доступ.",
        ),
    )

    /** Session tokens: one user (e-mail) per token. */
    internal val tokens = HashMap<String, String>()

    /** One-time sign-in codes not yet exchanged. */
    internal val codes = HashMap<String, PendingCode>()

    /** The sync store: pets, their rows, grants and photos. */
    val data = SyncData()

    private var server: EmbeddedServer<*, *>? = null

    /** The address the app had before [start], given back by [stop]. */
    private var before: String? = null

    /** Base address of the running server, e.g. `http://127.0.0.1:40123`. */
    var baseUrl: String = ""
        private set

    /** The whole application: JSON as the app speaks it and every route. */
    fun module(app: Application) {
        app.install(ContentNegotiation) { json(JSON) }
        app.routing {
            authRoutes(this@StubServer)
            syncRoutes(this@StubServer)
            releaseRoutes(this@StubServer)
            extensions.forEach { it(this@StubServer) }
        }
    }

    /** Starts on 127.0.0.1 (a free port unless given) and points the app's Api at it. */
    fun start(port: Int = 0): StubServer {
        val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") { module(this) }.start(wait = false)
        server = engine
        val bound = runBlocking { engine.engine.resolvedConnectors().first().port }
        baseUrl = "http://127.0.0.1:$bound"
        before = System.getProperty(PROPERTY)
        System.setProperty(PROPERTY, baseUrl)
        return this
    }

    /** Stops the server; the app goes back to the address it had before [start]. */
    fun stop() {
        if (System.getProperty(PROPERTY) == baseUrl) before?.let { System.setProperty(PROPERTY, it) } ?: System.clearProperty(PROPERTY)
        server?.stop(0, 1000)
        server = null
    }

    /** A session for [email] as a finished sign-in gives it: another install of that account. */
    fun issueToken(email: String): String = synchronized(this) {
        newSecret().also { tokens[it] = email }
    }

    /** The signed-in user of [call], or null after answering 401. */
    suspend fun account(call: ApplicationCall): String? {
        val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
        val email = synchronized(this) { token?.let { tokens[it] } }
        if (email == null) call.respond(HttpStatusCode.Unauthorized)
        return email
    }

    companion object {
        /** The system property that Api.BASE_URL reads. */
        const val PROPERTY = "zenranex.server"

        const val OWNER = "owner@zenranex.test"

        val JSON = Json { ignoreUnknownKeys = true }

        /** Starts a stub with [extensions] on a free port of 127.0.0.1. */
        fun start(vararg extensions: StubRoutes): StubServer = StubServer(extensions.toList()).start()

        private val random = SecureRandom()

        internal fun newSecret(): String {
            val bytes = ByteArray(24)
            random.nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}
