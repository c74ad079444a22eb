/*
 * Wraps the pet access and pet transfer endpoints as suspend calls. Every request is built with
 * api.authorized. Methods that return ShareOutcome run inside call and pass their response to
 * readState, so a received response becomes Ok or Refused and any thrown exception becomes
 * Offline. confirm and acceptTransfer skip that path and return the decoded body, or null on any
 * failure.
 */
package com.zenranex.app.data.net

import io.ktor.client.call.body
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

import java.net.URLEncoder

import ru.zalravik.protocol.ConfirmInput
import ru.zalravik.protocol.ConfirmResult
import ru.zalravik.protocol.InboxView
import ru.zalravik.protocol.InviteInput
import ru.zalravik.protocol.ShareState
import ru.zalravik.protocol.TransferInput

/**
 * Доступ других пользователей к карточке питомца (`/api/pets/{uuid}/access`) и
 * передача питомца в другой аккаунт (`/api/pets/{uuid}/transfer`). Использует
 * клиент, authorized и forgetIfRejected из [Api].
 *
 * Ответ не-200 разбирается как [Problem], и пользователю показывается его `error`;
 * если тело не читается — "Сервер отказал (код)". Отклонённый сеанс даёт
 * "Нужно войти заново", сетевая ошибка — [ShareOutcome.Offline].
 *
 * /confirm и /accept при любой неудаче возвращают null.
 */
class SharingApi(private val api: Api) {

    /**
     * Only reads the current ShareState. Unlike invite or revoke, it sends no body and no query.
     */
    suspend fun state(petUuid: String): ShareOutcome = call {
        readState(api.client.prepareGet(url(petUuid)) { api.authorized(this) }.execute())
    }

    suspend fun invite(petUuid: String, email: String): ShareOutcome = call {
        readState(
            api.client.preparePost(url(petUuid)) {
                api.authorized(this)
                contentType(ContentType.Application.Json)
                setBody(InviteInput(email))
            }.execute(),
        )
    }

    suspend fun confirm(petUuid: String, email: String, code: String): ConfirmResult? = runCatching {
        val response = api.client.preparePost(url(petUuid) + "/confirm") {
            api.authorized(this)
            contentType(ContentType.Application.Json)
            setBody(ConfirmInput(email, code))
        }.execute()
        // forgetIfRejected runs first, so Api can react to a rejected session. If it returns true,
        // the status check is short-circuited and the result is null.
        if (api.forgetIfRejected(response) || response.status != HttpStatusCode.OK) return@runCatching null
        response.body<ConfirmResult>()
    }.getOrNull()

    suspend fun revoke(petUuid: String, email: String): ShareOutcome = call {
        val url = url(petUuid) + "?email=" + URLEncoder.encode(email, "UTF-8")
        readState(api.client.prepareDelete(url) { api.authorized(this) }.execute())
    }

    suspend fun offerTransfer(petUuid: String, email: String): ShareOutcome = call {
        readState(
            api.client.preparePost(transferUrl(petUuid)) {
                api.authorized(this)
                contentType(ContentType.Application.Json)
                setBody(TransferInput(email))
            }.execute(),
        )
    }

    suspend fun cancelTransfer(petUuid: String): ShareOutcome = call {
        readState(api.client.prepareDelete(transferUrl(petUuid)) { api.authorized(this) }.execute())
    }

    suspend fun acceptTransfer(petUuid: String): InboxView? = runCatching {
        val response = api.client.preparePost(transferUrl(petUuid) + "/accept") { api.authorized(this) }.execute()
        if (api.forgetIfRejected(response) || response.status != HttpStatusCode.OK) return@runCatching null
        response.body<InboxView>()
    }.getOrNull()

    /**
     * Encoding the uuid keeps characters like '/' (sent as %2F) inside a single path segment.
     */
    private fun url(petUuid: String) = api.url("/api/pets/${URLEncoder.encode(petUuid, "UTF-8")}/access")

    private fun transferUrl(petUuid: String) = api.url("/api/pets/${URLEncoder.encode(petUuid, "UTF-8")}/transfer")

    private suspend fun readState(response: HttpResponse): ShareOutcome {
        // This check comes before the status check. A rejected session therefore always gives the
        // re-login message, even if the server sent its own error text.
        if (api.forgetIfRejected(response)) return ShareOutcome.Refused("Нужно войти заново")
        if (response.status != HttpStatusCode.OK) {
            // Reading Problem is wrapped so an unreadable body still yields a refusal. For
            // example, a 403 with a non-JSON body gives "Сервер отказал (403)".
            val refusal = runCatching { response.body<Problem>().error }.getOrNull()
                ?: "Сервер отказал (${response.status.value})"
            return ShareOutcome.Refused(refusal)
        }
        // If a 200 body cannot be decoded as ShareState, the exception escapes to call and is
        // reported as Offline.
        return ShareOutcome.Ok(response.body<ShareState>())
    }

    private suspend fun call(block: suspend () -> ShareOutcome): ShareOutcome = runCatching { block() }
        .getOrElse { ShareOutcome.Offline }
}
