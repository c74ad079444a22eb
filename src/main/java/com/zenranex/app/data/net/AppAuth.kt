package com.zenranex.app.data.net

import android.net.Uri
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zalravik.protocol.AgreementView
import ru.zalravik.protocol.ProviderView

/** Прогоняет вход через внешний браузер и хранит токен до выхода. */
class AppAuth(
    private val api: Api,
    private val tokens: TokenStore,
) {
    /** Обратный адрес со свежей попыткой входа, если приложение открыли по нему. */
    val pendingReturn = MutableStateFlow<Uri?>(null)

    /** Вызывается после выхода, чтобы показать экран входа. */
    var onSignedOut: () -> Unit = {}

    /**
     * Адрес входа для внешнего браузера. Проверочный ключ не передаётся:
     * он хранится до возврата на обратный адрес, а уходит только его хеш.
     */
    fun startUrl(provider: String = YANDEX): String {
        val verifier = newVerifier()
        // Each start overwrites the previous verifier, so only the latest browser attempt can
        // complete.
        tokens.pendingVerifier = verifier
        val challenge = Uri.encode(challengeFor(verifier))
        return api.url("/api/auth/${Uri.encode(provider)}/start?challenge=$challenge")
    }

    /** Каким способом можно войти. Сеть недоступна — яндекс всё равно останется. */
    suspend fun providers(): List<ProviderView> = runCatching {
        val response = api.client.get(api.url("/api/auth/providers"))
        // A non-OK status, an empty list and any exception all fall back to the single Yandex
        // entry.
        if (response.status != HttpStatusCode.OK) FALLBACK
        else response.body<List<ProviderView>>().ifEmpty { FALLBACK }
    }.getOrDefault(FALLBACK)

    /** Пояснение об условиях перед проверкой. Ошибка уходит наверх. */
    suspend fun agreement(): Result<AgreementView> = runCatching {
        val response = api.client.get(api.url("/api/agreement"))
        if (response.status != HttpStatusCode.OK) {
            error("сервер ответил ${response.status.value}")
        }
        response.body<AgreementView>()
    }

    /** Пришли ли мы по адресу входа. */
    fun isReturn(uri: Uri?): Boolean =
        uri != null && uri.scheme == "zalravik" && uri.host == "auth"

    /** Обратный адрес несёт только одноразовый код, не токен. */
    suspend fun complete(uri: Uri): SignInResult {
        val verifier = tokens.pendingVerifier
        // Cleared before any check, so every return, including error returns, uses up the stored
        // verifier. A second visit to the same address finds null and gets Rejected.
        tokens.pendingVerifier = null // одноразовый

        val error = uri.getQueryParameter("error")
        if (error != null) {
            // Only "closed" means not invited. Any other error value is a generic failure.
            return if (error == "closed") SignInResult.NotInvited
            else SignInResult.Failed("Войти не удалось")
        }

        val code = uri.getQueryParameter("code")
        if (code.isNullOrBlank()) return SignInResult.Failed("Ответ без кода")
        // Checked after the error and code checks, so a provider error still maps to NotInvited or
        // Failed even when no verifier is stored.
        if (verifier == null) return SignInResult.Rejected

        return runCatching {
            val response = api.client.post(api.url("/api/auth/app/exchange")) {
                contentType(ContentType.Application.Json)
                setBody(ExchangeRequest(code, verifier))
            }
            when (response.status) {
                HttpStatusCode.OK -> {
                    val exchanged = response.body<ExchangeResponse>()
                    tokens.save(exchanged.token, exchanged.email)
                    SignInResult.Ok(exchanged.email)
                }
                HttpStatusCode.Unauthorized -> SignInResult.Rejected
                else -> SignInResult.Failed("Сервер ответил ${response.status.value}")
            }
        }.getOrElse { SignInResult.Failed("Сеть недоступна") }
    }

    /**
     * true — сессию можно оставить, false — сессии нет или её отозвали на сервере.
     *
     * Недоступность сети — не повод выходить.
     */
    suspend fun refresh(): Boolean {
        if (!tokens.signedIn) return false
        return runCatching {
            val response = api.client.get(api.url("/api/me")) { api.authorized(this) }
            // runCatching is inline, so this return leaves refresh directly rather than being
            // caught as a failure.
            if (api.forgetIfRejected(response)) return false
            if (response.status == HttpStatusCode.OK) {
                val me = response.body<Me>()
                // If the token was cleared while the request ran, nothing is saved and the session
                // counts as gone.
                val token = tokens.token.value ?: return false
                tokens.save(token, me.email)
            }
            // Any other status, such as a server error, keeps the session.
            true
        }.getOrDefault(true)
    }

    /** Серверный выход необязателен: без сети разрываем локально. */
    suspend fun signOut() {
        runCatching {
            api.client.post(api.url("/api/auth/logout")) { api.authorized(this) }
        }
        // Runs whatever the server call did, because its failure is swallowed above.
        tokens.clear()
        onSignedOut()
    }

    companion object {
        const val YANDEX = "yandex"

        private val FALLBACK = listOf(ProviderView(YANDEX, "Яндекс ID"))
        private val random = SecureRandom()

        /** 32 случайных байта: 43 символа после base64url. */
        fun newVerifier(): String {
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

        /** S256: base64url от SHA-256 проверочного ключа. */
        fun challengeFor(verifier: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.UTF_8))
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        }
    }
}
