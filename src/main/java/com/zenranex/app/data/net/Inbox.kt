package com.zenranex.app.data.net

import android.util.Log
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import ru.zalravik.protocol.InboxView

// Тег для журнала.
private const val TAG = "Inbox"

/**
 * Лента приглашений и уведомлений с сервера.
 */
class Inbox(private val api: Api) {
    /** GET /api/inbox. Без входа, при отказе или ошибке: пустой вид, ошибку гасим. */
    suspend fun load(): InboxView {
        // Without a token no request is sent.
        if (api.tokenMissing()) return InboxView()
        return try {
            val resp = api.client.get(api.url("/api/inbox")) { api.authorized(this) }
            // A rejected response is handled before the status check and also yields the empty
            // view.
            if (api.forgetIfRejected(resp)) return InboxView()
            // Only status 200 is read as a body. Any other status, even another 2xx, yields the
            // empty view.
            if (resp.status != HttpStatusCode.OK) return InboxView()
            resp.body<InboxView>()
        } catch (e: Throwable) {
            Log.i(TAG, "Приглашения не загрузились: ${e.message}")
            InboxView()
        }
    }

    /**
     * POST /api/inbox/clock-notices/read.
     * Ошибки проглатываем.
     */
    suspend fun markClockNoticesRead() {
        if (api.tokenMissing()) return
        try {
            api.client.post(api.url("/api/inbox/clock-notices/read")) { api.authorized(this) }
        } catch (_: Throwable) {
        }
    }
}
