// Stands for: the server's feedback endpoints and the support desk behind them: one thread per
// account (GET /api/feedback, POST /api/feedback), its files (POST /api/feedback/files?name=,
// GET /api/feedback/files/{id}, PDF or JPEG checked as ru/zalravik/shared/Feedback.kt says) and the
// unread count (GET /api/feedback/unread). Support's replies are what a test gives the stub through
// `stub.feedback.reply(email, text)`; they count as unread until the user's thread is read.
package com.zenranex.stubs

import com.zenranex.app.data.net.FeedbackProblem
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import ru.zalravik.protocol.FeedbackFileView
import ru.zalravik.protocol.FeedbackMessageView
import ru.zalravik.protocol.FeedbackSend
import ru.zalravik.protocol.FeedbackThreadView
import ru.zalravik.protocol.FeedbackUnread
import ru.zalravik.protocol.FeedbackUploaded
import ru.zalravik.shared.Feedback

/** Feedback's state of one stub server; tests reach it as `stub.feedback`. */
class FeedbackDesk {
    class StoredFile(val owner: String, val view: FeedbackFileView, val bytes: ByteArray)

    /** Every account's thread, oldest message first. */
    private val threads = HashMap<String, MutableList<FeedbackMessageView>>()

    /** The newest message id each account has read. */
    private val readUpTo = HashMap<String, Long>()

    val files = HashMap<String, StoredFile>()

    private var nextId = 1L

    /** The thread of [email] as the server holds it. */
    @Synchronized
    fun thread(email: String): List<FeedbackMessageView> = threads[email].orEmpty().toList()

    /** Support answers [email]: the reply is unread until that user reads the thread. */
    fun reply(email: String, text: String): FeedbackMessageView = add(email, fromAdmin = true, text, file = null)

    @Synchronized
    fun add(email: String, fromAdmin: Boolean, text: String, file: FeedbackFileView?): FeedbackMessageView =
        FeedbackMessageView(nextId++, fromAdmin, text, Instant.now().toString(), file)
            .also { threads.getOrPut(email) { mutableListOf() } += it }

    @Synchronized
    fun unread(email: String): Int = threads[email].orEmpty().count { it.fromAdmin && it.id > (readUpTo[email] ?: 0L) }

    /** The thread, which is now read. */
    @Synchronized
    fun read(email: String): List<FeedbackMessageView> = thread(email).also { messages ->
        messages.lastOrNull()?.let { readUpTo[email] = it.id }
    }
}

private val desks = WeakHashMap<StubServer, FeedbackDesk>()

/** The feedback state of this stub server. */
val StubServer.feedback: FeedbackDesk get() = synchronized(desks) { desks.getOrPut(this) { FeedbackDesk() } }

fun Route.feedbackRoutes(stub: StubServer) {
    val desk = stub.feedback

    get("/api/feedback/unread") {
        val email = stub.account(call) ?: return@get
        call.respond(FeedbackUnread(desk.unread(email)))
    }

    get("/api/feedback") {
        val email = stub.account(call) ?: return@get
        call.respond(FeedbackThreadView(desk.read(email), Feedback.RETENTION_DAYS))
    }

    // The raw file; what it is comes from its bytes, not from its name or content type.
    post("/api/feedback/files") {
        val email = stub.account(call) ?: return@post
        val bytes = call.receiveChannel().toByteArray()
        if (bytes.size > Feedback.MAX_UPLOAD_BYTES) {
            call.respond(HttpStatusCode.PayloadTooLarge, FeedbackProblem("Файл больше ${Feedback.MAX_UPLOAD_BYTES / (1024 * 1024)} МБ"))
            return@post
        }
        val kind = Feedback.kindOf(bytes)
        val refusal = when (kind) {
            null -> "Можно приложить только PDF или JPEG"
            Feedback.Kind.PDF -> Feedback.sizeProblem(Feedback.Kind.PDF, bytes.size.toLong()) ?: Feedback.pdfProblem(bytes)
            Feedback.Kind.JPG -> Feedback.sizeProblem(Feedback.Kind.JPG, bytes.size.toLong())
        }
        if (kind == null || refusal != null) {
            call.respond(HttpStatusCode.BadRequest, FeedbackProblem(refusal))
            return@post
        }
        val view = FeedbackFileView(
            id = UUID.randomUUID().toString(),
            kind = kind.ext,
            name = Feedback.cleanName(call.request.queryParameters["name"], kind),
            size = bytes.size.toLong(),
        )
        synchronized(desk) { desk.files[view.id] = FeedbackDesk.StoredFile(email, view, bytes) }
        call.respond(FeedbackUploaded(view))
    }

    post("/api/feedback") {
        val email = stub.account(call) ?: return@post
        val input = call.receive<FeedbackSend>()
        val text = Feedback.cleanText(input.text)
        val file = input.fileId?.let { id -> synchronized(desk) { desk.files[id]?.takeIf { it.owner == email } } }
        val refusal = when {
            input.fileId != null && file == null -> "Файл не найден. Приложите его заново"
            text.isEmpty() && file == null -> "Сообщение пустое"
            else -> null
        }
        if (refusal != null) {
            call.respond(HttpStatusCode.BadRequest, FeedbackProblem(refusal))
            return@post
        }
        call.respond(desk.add(email, fromAdmin = false, text, file?.view))
    }

    get("/api/feedback/files/{id}") {
        val email = stub.account(call) ?: return@get
        val file = synchronized(desk) { desk.files[call.parameters["id"].orEmpty()]?.takeIf { it.owner == email } }
        if (file == null) {
            call.respond(HttpStatusCode.NotFound)
            return@get
        }
        val type = if (file.view.kind == Feedback.Kind.PDF.ext) ContentType.Application.Pdf else ContentType.Image.JPEG
        call.respondBytes(file.bytes, type)
    }
}
