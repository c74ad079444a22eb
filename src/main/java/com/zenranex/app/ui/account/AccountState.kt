package com.zenranex.app.ui.account

import com.zenranex.app.data.sync.NameClash
import ru.zalravik.protocol.ProviderView

/** Состояние экрана аккаунта. */
data class AccountState(
    val email: String? = null,
    val signedIn: Boolean = false,
    val waiting: Boolean = false,
    val providers: List<ProviderView> = listOf(
        ProviderView("yandex", "Яндекс ID"),
    ),
    val quietReminder: Boolean = true,
    /** Сообщение/ошибка. */
    val notice: String? = null,
    /** Идёт синхронизация. */
    val syncing: Boolean = false,
    /** Итог последней синхронизации. */
    val syncReport: String? = null,
    /** Предупреждение о часах; null — предупреждения нет. */
    val clockWarning: String? = null,
    /** Время последней синхронизации (мс); 0 — её ещё не было. */
    val lastSyncMillis: Long = 0L,
    /** Совпадения имён. */
    val clashes: List<NameClash> = emptyList(),
)
