// Stands for: another install of the app on the same account (a second phone), talking to the
// stub over HTTP as the app does: pull and push of sync bundles, pet photos.
package com.zenranex.stubs

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.Closeable
import kotlinx.coroutines.runBlocking
import ru.zalravik.protocol.SyncBundle
import ru.zalravik.protocol.SyncProtocol
import ru.zalravik.protocol.SyncPull
import ru.zalravik.protocol.SyncPushResult

class SecondInstall(private val stub: StubServer, email: String = StubServer.OWNER) : Closeable {
    private val token = stub.issueToken(email)
    private val client = HttpClient(CIO) {
        install(ContentNegotiation) { json(StubServer.JSON) }
        expectSuccess = true
    }

    /** The cursor of this install's last pull. */
    var since: String? = null

    private fun HttpRequestBuilder.asApp() {
        bearerAuth(token)
        header(SyncProtocol.HEADER, SyncProtocol.VERSION)
    }

    /** What changed since the last pull (everything on the first). */
    fun pull(): SyncPull = runBlocking {
        client.get(stub.baseUrl + "/api/sync" + (since?.let { "?since=$it" } ?: "")) { asApp() }
            .body<SyncPull>().also { since = it.now }
    }

    fun push(bundle: SyncBundle): SyncPushResult = runBlocking {
        client.post(stub.baseUrl + "/api/sync") {
            asApp()
            contentType(ContentType.Application.Json)
            setBody(bundle)
        }.body()
    }

    fun photo(petUuid: String): ByteArray = runBlocking {
        client.get(stub.baseUrl + "/api/pets/$petUuid/photo") { asApp() }.readRawBytes()
    }

    override fun close() = client.close()
}
