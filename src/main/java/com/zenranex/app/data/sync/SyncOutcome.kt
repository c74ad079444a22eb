/*
 * Result of one sync run: counts on success, name clashes to resolve, a failure reason shown to
 * the user, or no sign-in.
 */
package com.zenranex.app.data.sync

sealed interface SyncOutcome {
    data class Ok(
        val received: Int,
        val sent: Int,
        val keptLocal: Int = 0,
        val replacedLocal: Int = 0,
        val refusedDeletions: Int = 0,
        val clockWarning: String? = null
    ) : SyncOutcome

    /**
     * Returned before anything is written to the local database.
     */
    data class NeedsNames(val pairs: List<NameClash>) : SyncOutcome

    data class Failed(val reason: String) : SyncOutcome

    data object NotSignedIn : SyncOutcome
}
