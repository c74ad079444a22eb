package com.zenranex.app.data.sync

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-install sync cursors, kept in SharedPreferences.
 *
 *   - last_sync_at: the sync high-water mark, or absent when never set.
 *   - last_success: ms timestamp of the last successful sync.
 */
class SyncState(context: Context) {

    private val prefs = context.getSharedPreferences("zalravik_sync", Context.MODE_PRIVATE)

    /** Whether the name reconciliation has already ended for this install. */
    var namesReconciled: Boolean
        get() = prefs.getBoolean(KEY_NAMES_DONE, false)
        set(v) { prefs.edit().putBoolean(KEY_NAMES_DONE, v).apply() }

    /** The stored cursor, or null if none has been stored. */
    var lastSyncAt: String?
        get() = prefs.getString(KEY_LAST_SYNC, null)
        set(v) = prefs.edit().apply {
            // Null removes the key, so the getter again returns null.
            if (v == null) remove(KEY_LAST_SYNC) else putString(KEY_LAST_SYNC, v)
        }.apply()

    /** Clears the sync cursor once whenever the stored data version differs from DATA_VERSION. */
    fun resetIfAppLearnedNewFields() {
        // An absent version reads as 0, so every install clears the cursor on its first call.
        if (prefs.getInt(KEY_DATA_VERSION, 0) == DATA_VERSION) return
        lastSyncAt = null
        prefs.edit().putInt(KEY_DATA_VERSION, DATA_VERSION).apply()
    }

    /**
     * Reads 0 until a successful sync has been recorded.
     */
    var lastSuccessMillis: Long
        get() = prefs.getLong(KEY_LAST_OK, 0L)
        set(v) = prefs.edit().putLong(KEY_LAST_OK, v).apply()

    /** Forgets everything stored here, including the cursor. */
    fun clear() {
        // Also drops data_version and names_reconciled, so the next resetIfAppLearnedNewFields
        // call runs its reset again.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_LAST_SYNC = "last_sync_at"
        const val KEY_LAST_OK = "last_success"
        const val KEY_DATA_VERSION = "data_version"
        // Changing this clears lastSyncAt once per install.
        const val DATA_VERSION = 4
        const val KEY_NAMES_DONE = "names_reconciled"
    }
}
