package com.zenranex.app.data.net

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Где хранится сессия: токен и e-mail.
 *
 * По возможности хранилище зашифровано (Android Keystore); если открыть его не удалось,
 * используется обычный SharedPreferences.
 */
class TokenStore(context: Context) {

    /**
     * Tries encryption first; the plain fallback opens the same file name unencrypted.
     */
    private val prefs: SharedPreferences =
        openEncrypted(context) ?: openPlain(context)

    /**
     * Read once at construction; afterwards only save and clear change it.
     */
    private val _token = MutableStateFlow<String?>(prefs.getString(KEY_TOKEN, null))
    val token: StateFlow<String?> = _token.asStateFlow()

    val email: String? get() = prefs.getString(KEY_EMAIL, null)
    /**
     * Follows the flow rather than prefs, so it matches what collectors see.
     */
    val signedIn: Boolean get() = _token.value != null

    fun save(token: String, email: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EMAIL, email)
            .apply()
        // apply() writes to disk asynchronously, but later reads from prefs already see the new
        // values.
        _token.value = token
    }

    fun clear() {
        // Clears the whole file, so pendingVerifier is dropped too.
        prefs.edit().clear().apply()
        _token.value = null
    }

    /**
     * Verifier текущей попытки входа.
     *
     * Лежит в том же файле, что и сессия, поэтому переживает перезапуск процесса.
     */
    var pendingVerifier: String?
        get() = prefs.getString(KEY_VERIFIER, null)
        set(value) {
            prefs.edit().also {
                // Null removes the key instead of storing a null value.
                if (value == null) it.remove(KEY_VERIFIER) else it.putString(KEY_VERIFIER, value)
            }.apply()
        }

    private companion object {
        const val FILE = "zalravik_session"
        const val KEY_TOKEN = "token"
        const val KEY_EMAIL = "email"
        const val KEY_VERIFIER = "pending_verifier"

        /** Ключ шифрования лежит в Android Keystore и из файла его не достать. */
        fun openEncrypted(context: Context): SharedPreferences? =
            runCatching {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }.getOrElse { cause ->
                // Шифрованное хранилище не открылось: вызывающий откатится на обычный файл.
                Log.w("TokenStore", "Шифрованное хранилище недоступно, используем обычное", cause)
                // Null tells the caller to fall back to openPlain.
                null
            }

        fun openPlain(context: Context): SharedPreferences =
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }
}
