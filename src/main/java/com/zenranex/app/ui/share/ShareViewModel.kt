/*
 * Holds the screen state for sharing a pet: loading the current access list, inviting a person by
 * email, confirming them with a code, revoking access and offering or cancelling a transfer. All
 * state sits in one ShareUiState flow, and each method copies it with update. Network actions go
 * through run, which allows one request at a time using the busy flag. Server replies go through
 * apply, which either refreshes the rows and transfer or calls fail to show an error message.
 */
package com.zenranex.app.ui.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenranex.app.Graph
import com.zenranex.app.data.net.ShareOutcome
import com.zenranex.app.data.net.SharingApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.zalravik.protocol.ShareState

/** Доступ к питомцу: приглашение → подтверждённый код → отзыв. */
class ShareViewModel(private val petUuid: String) : ViewModel() {

    private val api = SharingApi(Graph.api)

    /**
     * Starts with loading set so the screen waits until the first load in init finishes.
     */
    private val _state = MutableStateFlow(ShareUiState(loading = true))
    val state: StateFlow<ShareUiState> = _state.asStateFlow()

    init {
        // The initial load is quiet, so an existing message is kept. Loading is cleared even when
        // the reply is Refused or Offline; in that case the error comes from fail.
        viewModelScope.launch {
            apply(api.state(petUuid), quiet = true)
            _state.update { it.copy(loading = false) }
        }
    }

    fun setEmail(value: String) = _state.update { it.copy(email = value, message = null) }

    fun setCode(value: String) = _state.update {
        // Keeps only digits, then cuts to the code length, so "1-2 3" becomes "123".
        it.copy(code = value.filter { ch -> ch.isDigit() }.take(ShareUiState.CODE_LENGTH), message = null)
    }

    /** К кому сейчас вводят код — после приглашения и до подтверждения/отмены. */
    fun startConfirming(email: String) =
        _state.update { it.copy(confirming = email, code = "", message = null) }

    fun stopConfirming() = _state.update { it.copy(confirming = null, message = null) }

    fun invite() {
        val email = _state.value.email.trim()
        // Trims first, so a blank or spaces-only email returns before any request.
        if (email.isEmpty()) return
        // If another request is running, run drops this call without any message.
        run {
            val outcome = api.invite(petUuid, email)
            apply(outcome)
            // Only on success are the fields cleared and confirming switched to the trimmed email
            // that was invited.
            if (outcome is ShareOutcome.Ok) {
                _state.update {
                    it.copy(
                        email = "", code = "", confirming = email, messageIsError = false,
                        message = "Приглашение отправлено. Спросите у человека код",
                    )
                }
            }
        }
    }

    fun confirm() {
        // Does nothing unless an invitation is being confirmed. The code is sent whatever its
        // length.
        val email = _state.value.confirming ?: return
        val code = _state.value.code
        run {
            val result = api.confirm(petUuid, email, code)
            // A null result shows a generic error and keeps confirming set, so the user can try
            // again.
            if (result == null) {
                fail("Не удалось проверить код")
                return@run
            }
            if (result.granted) {
                // Reloads the list quietly. The success message below then replaces any message.
                apply(api.state(petUuid), quiet = true)
                _state.update {
                    it.copy(
                        code = "", confirming = null, messageIsError = false,
                        message = when {
                            // Chooses the longer warning only when the server reports that
                            // medication times differ.
                            !result.clockDiffers -> "Доступ открыт"
                            else -> "Доступ открыт. Внимание: времена приёма лекарств у вас " +
                                "и у этого человека настроены по-разному — напоминания придут " +
                                "каждому по своему расписанию."
                        },
                    )
                }
            } else {
                // Shows the server's reason. While attempts remain, confirming stays set so the
                // code can be entered again.
                fail(result.message)
                // Попытки исчерпаны или их число неизвестно: ввод кода закрывается, список перечитывается.
                if (result.attemptsLeft == null || result.attemptsLeft == 0) {
                    _state.update { it.copy(confirming = null) }
                    apply(api.state(petUuid), quiet = true)
                }
            }
        }
    }

    fun revoke(email: String) = run {
        apply(api.revoke(petUuid, email))
        // Closes code entry whatever the revoke outcome was.
        _state.update { it.copy(confirming = null) }
    }

    fun offerTransfer(email: String) = run { apply(api.offerTransfer(petUuid, email)) }

    fun cancelTransfer() = run { apply(api.cancelTransfer(petUuid)) }

    /** Одно действие за раз: пока запрос идёт, флаг busy не даёт запустить следующее. */
    private fun run(action: suspend () -> Unit) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            try {
                action()
            } finally {
                // Runs in finally, so busy is cleared even if the action throws or is cancelled.
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * On Ok, quiet keeps the current message and a normal call clears it. The when covers all
     * three outcomes.
     */
    private fun apply(outcome: ShareOutcome, quiet: Boolean = false) = when (outcome) {
        is ShareOutcome.Ok -> _state.update {
            it.copy(
                rows = outcome.state.rowsOf(),
                transfer = outcome.state.transfer,
                message = if (quiet) it.message else null,
            )
        }
        is ShareOutcome.Refused -> fail(outcome.reason)
        ShareOutcome.Offline -> fail("Нет связи с сервером")
    }

    /**
     * Always marks the message as an error, so success paths must set messageIsError to false
     * themselves.
     */
    private fun fail(message: String) = _state.update { it.copy(message = message, messageIsError = true) }

    /** Кому открыт доступ (grants) и к кому он ещё ждётся (invitations) — одним списком. */
    private fun ShareState.rowsOf(): List<ShareRow> = invitations.map { invite ->
        ShareRow(
            email = invite.email,
            state = "ждёт подтверждения кодом · попыток: ${invite.attemptsLeft}",
            pending = true,
        )
    } + grants.map { grant ->
        ShareRow(email = grant.email, state = "доступ открыт", pending = false)
    }

    companion object {
        /**
         * A factory is needed because the constructor takes petUuid.
         */
        fun factory(petUuid: String): ViewModelProvider.Factory =
            viewModelFactory { initializer { ShareViewModel(petUuid) } }
    }
}
