/*
 * Talks to the feedback endpoints through the shared api client and keeps an unread counter that
 * observers can watch. The operations thread, upload, send and download run through call, which
 * refuses without a token and turns any exception into Failed. Replies to thread, upload and send
 * are turned into an Outcome by expect. The counter is set by refreshUnread and reset to zero by a
 * successful thread load. Uploading a file and sending a message are separate requests, and send
 * may reference the id of a file that upload returned.
 */
package com.zenranex.app.data.net

import android.content.Context
import android.util.Log
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.zalravik.protocol.FeedbackFileView
import ru.zalravik.protocol.FeedbackMessageView
import ru.zalravik.protocol.FeedbackSend
import ru.zalravik.protocol.FeedbackThreadView
import ru.zalravik.protocol.FeedbackUnread
import ru.zalravik.protocol.FeedbackUploaded
import ru.zalravik.shared.Feedback

private const val TAG = "Feedback"

/**
 * Клиент обратной связи: тред сообщений, загрузка файлов в тред, скачивание вложений, счётчик
 * непрочитанного. Все операции требуют токена учётной записи.
 */
class FeedbackClient(private val api: Api) {
    val signedIn: Boolean get() = !api.tokenMissing()

    /**
     * Starts at 0 and is written only by refreshUnread and thread; outside code sees it only
     * through the read-only unread flow.
     */
    private val _unread = MutableStateFlow(0)
    val unread = _unread.asStateFlow()

    sealed interface Outcome<out T> {
        data class Ok<T>(val value: T) : Outcome<T>
        data class Failed(val message: String) : Outcome<Nothing>
    }

    /** Узнаёт число непрочитанного; без учётной записи обнуляет счётчик, сбой только пишет в лог. */
    suspend fun refreshUnread() {
        if (api.tokenMissing()) {
            _unread.value = 0
            return
        }
        runCatching {
            val response = api.client.get(api.url("/api/feedback/unread")) { api.authorized(this) }
            // The return leaves refreshUnread itself, because runCatching is inline, so a response
            // that forgetIfRejected reports keeps the counter at its old value.
            if (api.forgetIfRejected(response)) return
            // Any status other than OK also leaves the counter unchanged, so a server error never
            // resets it to zero.
            if (response.status == HttpStatusCode.OK) _unread.value = response.body<FeedbackUnread>().count
        }.onFailure { Log.i(TAG, "Непрочитанное не узнать: ${it.message}") }
    }

    /** Загружает тред; при успехе счётчик непрочитанного обнуляется. */
    suspend fun thread(): Outcome<FeedbackThreadView> = call {
        val response = api.client.get(api.url("/api/feedback")) { api.authorized(this) }
        expect<FeedbackThreadView>(response).also { if (it is Outcome.Ok) _unread.value = 0 }
    }

    /** Загружает подготовленный файл отдельно от сообщения. */
    suspend fun upload(prepared: FeedbackAttachments.Prepared): Outcome<FeedbackFileView> = call {
        val response = api.client.post(api.url("/api/feedback/files")) {
            api.authorized(this)
            parameter("name", prepared.name)
            // The MIME type comes from the prepared kind, so a JPEG prepared from PNG or WebP is
            // sent with the JPEG type.
            contentType(ContentType.parse(prepared.kind.mime))
            setBody(prepared.bytes)
        }
        // Unwraps the upload reply to its file view; a Failed result passes through as is because
        // Failed is an Outcome<Nothing>.
        when (val result = expect<FeedbackUploaded>(response)) {
            is Outcome.Ok -> Outcome.Ok(result.value.file)
            is Outcome.Failed -> result
        }
    }

    /** Отправляет сообщение с текстом и, если задан, ранее загруженным файлом [fileId]. */
    suspend fun send(text: String, fileId: String?): Outcome<FeedbackMessageView> = call {
        val response = api.client.post(api.url("/api/feedback")) {
            api.authorized(this)
            contentType(ContentType.Application.Json)
            setBody(FeedbackSend(text = text, fileId = fileId))
        }
        expect<FeedbackMessageView>(response)
    }

    /** Скачивает вложение в кэш и отдаёт файл. */
    suspend fun download(context: Context, file: FeedbackFileView): Outcome<File> = call {
        // The server's kind string is matched as an extension, and an unknown one fails before any
        // request is made.
        val kind = Feedback.Kind.ofExt(file.kind)
            ?: return@call Outcome.Failed("Неизвестный файл")
        val response = api.client.get(api.url("/api/feedback/files/${file.id}")) { api.authorized(this) }
        // This path does not use expect, so every status other than OK gives the same message and
        // no server error text is shown.
        if (response.status != HttpStatusCode.OK) return@call Outcome.Failed("Файл не скачался")
        val bytes = response.readRawBytes()
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "feedback").apply { mkdirs() }
            // В имени файла на диске из id остаются только буквы, цифры и дефис.
            val target = File(dir, "${file.id.filter { it.isLetterOrDigit() || it == '-' }}.${kind.ext}")
            target.writeBytes(bytes)
            Outcome.Ok(target)
        }
    }

    /**
     * The rejection check runs first, so it takes priority over the status code.
     */
    private suspend inline fun <reified T : Any> expect(response: HttpResponse): Outcome<T> = when {
        api.forgetIfRejected(response) -> Outcome.Failed("Войдите заново")
        response.status == HttpStatusCode.OK -> Outcome.Ok(response.body<T>())
        else -> Outcome.Failed(
            runCatching { response.body<FeedbackProblem>().error }.getOrNull() ?: when (response.status) {
                HttpStatusCode.TooManyRequests -> "Слишком часто. Подождите немного"
                HttpStatusCode.PayloadTooLarge -> "Файл слишком велик"
                else -> "Не получилось. Попробуйте ещё раз"
            }
        )
    }

    /**
     * The token check happens before block runs. Any exception inside block, including a failure
     * to parse a body in expect, becomes the no-connection message.
     */
    private suspend fun <T> call(block: suspend () -> Outcome<T>): Outcome<T> {
        if (api.tokenMissing()) return Outcome.Failed("Нужно войти в учётную запись")
        return try {
            block()
        } catch (e: Throwable) {
            Log.i(TAG, "Обратная связь: ${e.message}")
            Outcome.Failed("Нет связи с сервером")
        }
    }
}
