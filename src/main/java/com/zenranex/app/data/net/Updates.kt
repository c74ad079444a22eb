package com.zenranex.app.data.net

import android.util.Log
import com.zenranex.app.data.prefs.AppPrefs
import io.ktor.client.call.body
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import ru.zalravik.protocol.AppRelease

private const val TAG = "Updates"

/**
 * Обнаружение обновлений приложения через сервер учёта.
 *
 * Контракт сервера: GET /api/app/latest -> актуальный [AppRelease] или 204 (пока
 * релизов не было).
 *
 * Сетевые ошибки здесь съедаются целиком: любой сбой = "обновлений нет".
 */
class Updates(
    private val api: Api,
    private val prefs: AppPrefs,
    /** versionCode установленного клиента. */
    private val installed: Int,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Последний увиденный релиз - переживает холодный старт. */
    private val known = MutableStateFlow(readKnown())

    /** Запомненное "не сейчас" - хранится в prefs, чтобы переживать рестарт процесса. */
    private val dismissed = MutableStateFlow(prefs.dismissedUpdateCode)

    /**
     * Built from stored values, so the banner can appear before any network call.
     */
    private val _offer = MutableStateFlow(
        UpdateOffer.decide(known.value, installed, dismissed.value),
    )

    /** Что показать на баннере, или null. */
    val offer: StateFlow<AppRelease?> = _offer.asStateFlow()

    /** Релиз новее установленного без учёта "не сейчас". */
    fun newerThanInstalled(): AppRelease? {
        val release = known.value ?: return null
        // Unlike offer, this ignores the dismissed versionCode.
        return release.takeIf { it.versionCode > installed }
    }

    /** Ссылка скачивания APK для релиза. */
    fun downloadUrl(release: AppRelease): String = api.url(release.path)

    /**
     * Ходит в сеть не чаще раза в [CHECK_EVERY_MS]. Время проверки запоминается
     * только после ответа 200 или 204.
     */
    suspend fun refresh() {
        val last = prefs.lastUpdateCheckAt
        // Skips the network while the last check was under six hours ago. A clock set back makes
        // the difference negative, which falls outside the range, so the check runs. Zero means no
        // check was ever recorded.
        if (last != 0L && now() - last in 0 until CHECK_EVERY_MS) return

        try {
            val response = api.client.prepareGet(api.url("/api/app/latest")).execute()
            // Any other status returns before the timestamp is written, so the next call retries
            // and the stored release stays as it was.
            when (response.status) {
                HttpStatusCode.OK ->
                    remember(response.body<AppRelease>())

                // 204 clears the stored release, so a banner shown earlier goes away.
                HttpStatusCode.NoContent -> remember(null)

                else -> return
            }
            // Exceptions skip this line too, so a failed request is not throttled.
            prefs.lastUpdateCheckAt = now()
        } catch (e: Throwable) {
            // Cancellation of the caller is passed on, not taken for a failed check.
            if (e is CancellationException) throw e
            // Уровень i и без стектрейса.
            Log.i(TAG, "Проверка обновлений не удалась: ${e.message}")
        }
    }

    /** "Не сейчас": запоминает versionCode отклонённого релиза. */
    fun dismiss(release: AppRelease) {
        prefs.dismissedUpdateCode = release.versionCode
        dismissed.value = release.versionCode
        publish()
    }

    /** Сохраняет релиз в prefs и пересчитывает предложение. */
    private fun remember(release: AppRelease?) {
        prefs.knownRelease = release?.let { json.encodeToString(AppRelease.serializer(), it) }
        known.value = release
        publish()
    }

    private fun publish() {
        _offer.value = UpdateOffer.decide(known.value, installed, dismissed.value)
    }

    /**
     * A stored value that fails to decode counts as no known release.
     */
    private fun readKnown(): AppRelease? =
        prefs.knownRelease
            ?.let { runCatching { json.decodeFromString(AppRelease.serializer(), it) }.getOrNull() }

    companion object {
        /** Минимум между сетевыми проверками. */
        const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L // 6 часов
    }
}
