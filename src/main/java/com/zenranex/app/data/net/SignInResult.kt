package com.zenranex.app.data.net

/**
 * Итог обмена кода входа на токен.
 *
 * Каждый исход — своё значение.
 */
sealed interface SignInResult {
    /**
     * Success may come without an email address.
     */
    data class Ok(val email: String?) : SignInResult

    data object NotInvited : SignInResult

    data object Rejected : SignInResult

    data class Failed(val reason: String) : SignInResult
}
