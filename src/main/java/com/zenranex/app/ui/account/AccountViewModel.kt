package com.zenranex.app.ui.account

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenranex.app.Graph
import com.zenranex.app.data.net.SignInResult
import com.zenranex.app.data.sync.NameClash
import com.zenranex.app.data.sync.SyncOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AccountViewModel : ViewModel() {

    private val auth = Graph.auth
    private val tokens = Graph.tokens
    private val sync = Graph.sync
    private val syncState = Graph.syncState

    // ── согласие ─────────────────────────────────────────────────────────────
    // Какой вход подтверждаем; null — диалог закрыт.
    private var consentFor: String? = null

    private val _consent = MutableStateFlow<ConsentState?>(null)
    val consent: StateFlow<ConsentState?> = _consent.asStateFlow()

    // Сначала берём сохранённое на устройстве, потом уточняем с сервера.
    private val _state = MutableStateFlow(
        AccountState(
            email = tokens.email,
            signedIn = tokens.signedIn,
            lastSyncMillis = syncState.lastSuccessMillis,
            quietReminder = Graph.prefs.quietReminderEnabled,
        )
    )
    val state: StateFlow<AccountState> = _state.asStateFlow()

    init {
        // Спросить сервер, кто мы, и обновить данные из токенов.
        viewModelScope.launch {
            // Tokens are read only after refresh() returns, so state shows what the server
            // confirmed.
            auth.refresh()
            _state.value = _state.value.copy(
                email = tokens.email,
                signedIn = tokens.signedIn,
            )
        }
        // Список доступных способов входа.
        viewModelScope.launch {
            // Runs alongside the refresh. The current value is read only after providers() returns,
            // so neither update erases the other's fields.
            val providers = auth.providers()
            _state.value = _state.value.copy(providers = providers)
        }
        // Браузер вернул нас с результатом — его держит AppAuth.
        viewModelScope.launch {
            auth.pendingReturn.collect { uri ->
                if (uri == null) return@collect
                // Cleared before complete(uri) so the same return is handled only once, even if
                // another collector or a new instance of this model reads the flow later.
                auth.pendingReturn.value = null
                complete(uri)
            }
        }
    }

    /** Шаг 1 входа: показать текст согласия. */
    fun askConsent(provider: String) {
        consentFor = provider
        _consent.value = ConsentState.Loading
        viewModelScope.launch {
            _consent.value = auth.agreement().fold(
                onSuccess = { ConsentState.Ready(it.version, it.paragraphs) },
                onFailure = { ConsentState.Failed(it.message ?: "нет связи") },
            )
        }
    }

    fun retryConsent() {
        // Reuses the remembered provider. Does nothing once the dialog has been dismissed.
        consentFor?.let { askConsent(it) }
    }

    /** Закрыть диалог согласия: вход не начинается. */
    fun dismissConsent() {
        _consent.value = null
        consentFor = null
    }

    /**
     * Шаг 2: «Согласен» → начинаем вход. Возвращает URL для входа либо null,
     * если диалог уже закрыли — тогда не переходим.
     */
    fun agreeAndStart(): String? {
        // Read before dismissConsent(), which sets consentFor to null. Null here means the dialog
        // was already closed, so no sign-in starts.
        val provider = consentFor ?: return null
        dismissConsent()
        return startUrl(provider)
    }

    /** Открыть окно входа у провайдера. Возвращает URL окна входа. */
    fun startUrl(provider: String): String {
        // Clears any old notice so it does not appear under the spinner.
        _state.value = _state.value.copy(waiting = true, notice = null)
        return auth.startUrl(provider)
    }

    /** Пользователь вернулся, не дождавшись входа: спиннер снят. */
    fun cancelWaiting() {
        if (_state.value.waiting) _state.value = _state.value.copy(waiting = false)
    }

    /** Завершить вход по адресу возврата из браузера. */
    fun complete(uri: Uri) {
        viewModelScope.launch {
            when (val result = auth.complete(uri)) {
                is SignInResult.Ok -> {
                    // Вошли — сразу запускаем синхронизацию.
                    Graph.syncTrigger.now()
                    // This builds a fresh state for the account. The providers, the quiet reminder
                    // setting and the last sync time carry over; the other outcomes keep the state
                    // and only show their notice.
                    _state.value = AccountState(
                        email = result.email,
                        signedIn = true,
                        providers = _state.value.providers,
                        quietReminder = _state.value.quietReminder,
                        lastSyncMillis = syncState.lastSuccessMillis,
                    )
                }
                is SignInResult.NotInvited -> _state.value = _state.value.copy(
                    waiting = false,
                    notice = "Регистрация пока закрыта — сайт в разработке.",
                )
                is SignInResult.Rejected -> _state.value = _state.value.copy(
                    waiting = false,
                    notice = "Код входа не подошёл. Попробуйте войти ещё раз.",
                )
                is SignInResult.Failed -> _state.value = _state.value.copy(waiting = false, notice = result.reason)
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            auth.signOut()
            // The account's fields start afresh; the providers and the quiet reminder setting stay.
            _state.value = AccountState(
                notice = "Вы вышли. Дневник на устройстве остался на месте.",
                providers = _state.value.providers,
                quietReminder = _state.value.quietReminder,
            )
        }
    }

    /** Явная настройка: включить/выключить тихое напоминание. */
    fun setQuietReminder(on: Boolean) {
        // The setting is saved first, then shown in state.
        Graph.prefs.quietReminderEnabled = on
        _state.value = _state.value.copy(quietReminder = on)
    }

    fun dismissMessage() {
        _state.value = _state.value.copy(notice = null)
    }

    /** Синхронизировать сейчас. */
    fun synchronize() {
        // The syncing flag is set before the launch, so a second tap while a sync is running does
        // nothing.
        if (_state.value.syncing) return
        // The previous report and notice are cleared so they do not show next to the new run.
        _state.value = _state.value.copy(notice = null, syncing = true, syncReport = null)
        viewModelScope.launch {
            val outcome = sync.sync()
            when (outcome) {
                is SyncOutcome.Ok -> _state.value = _state.value.copy(
                    syncing = false,
                    syncReport = report(outcome),
                    clockWarning = outcome.clockWarning,
                    lastSyncMillis = syncState.lastSuccessMillis,
                    clashes = emptyList(),
                )
                is SyncOutcome.NeedsNames -> _state.value = _state.value.copy(
                    syncing = false, clashes = outcome.pairs,
                )
                is SyncOutcome.NotSignedIn -> _state.value = _state.value.copy(
                    signedIn = false, notice = "Сессия закончилась. Войдите ещё раз.", syncing = false,
                )
                is SyncOutcome.Failed -> _state.value = _state.value.copy(
                    notice = outcome.reason, syncing = false,
                )
            }
        }
    }

    /** Что произошло — простыми словами. */
    private fun report(o: SyncOutcome.Ok): String = buildString {
        // For example, received 3, sent 1 and every other count 0 gives only "Получено: 3,
        // отправлено: 1."
        append("Получено: ${o.received}, отправлено: ${o.sent}.")
        if (o.keptLocal > 0) append(" Оставлено местных правок как более поздних: ${o.keptLocal}.")
        if (o.replacedLocal > 0) append(" Заменено местных правок более поздними с сервера: ${o.replacedLocal}.")
        if (o.refusedDeletions > 0) append(" Возвращено записей: ${o.refusedDeletions} — стереть чужую запись может только владелец питомца или тот, кто её внёс.")
    }

    // ── разрешение коллизии имён ─────────────────────────────────────────────

    /** Это один и тот же питомец — историю объединить. */
    fun mergeClash(clash: NameClash) {
        viewModelScope.launch {
            sync.mergePets(clash.localPetId, clash.serverUuid)
            afterClash(clash)
        }
    }

    /** Это два разных питомца — переименовать локального в [newName]. */
    fun renameClash(clash: NameClash, newName: String) {
        viewModelScope.launch {
            sync.renameLocal(clash.localPetId, newName)
            afterClash(clash)
        }
    }

    /** После решения по конфликту либо идём дальше по очереди, либо наконец синхронизируемся. */
    private fun afterClash(resolved: NameClash) {
        // Matched by localPetId. Every queued clash for that local pet is removed at once.
        val remaining = _state.value.clashes.filterNot { it.localPetId == resolved.localPetId }
        _state.value = _state.value.copy(clashes = remaining)
        // Only when the queue is empty are names marked resolved and the sync retried. By then
        // syncing is already false after NeedsNames, so synchronize() is not skipped.
        if (remaining.isEmpty()) {
            sync.namesResolved()
            synchronize()  // теперь имена решены
        }
    }
}
