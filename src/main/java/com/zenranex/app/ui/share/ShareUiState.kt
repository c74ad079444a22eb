package com.zenranex.app.ui.share

import ru.zalravik.protocol.TransferView

/** UI-состояние шаринга: строки доступа, перенос и ввод. */
data class ShareUiState(
    val rows: List<ShareRow> = emptyList(),
    val transfer: TransferView? = null,
    val email: String = "",
    val code: String = "",
    /** Email, чей перенос сейчас в ожидании кода (null — шаг ввода email). */
    val confirming: String? = null,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
) {
    /** Кнопка активна на шаге email — непустой email; на шаге кода — длина кода ровно CODE_LENGTH. */
    val canSubmit: Boolean
        get() = if (confirming == null) email.isNotBlank() else code.length == CODE_LENGTH

    companion object {
        /**
         * canSubmit requires exactly this length on the code step. Only length is checked, so any
         * four characters, digits or not, enable submit.
         */
        const val CODE_LENGTH = 4
    }
}
