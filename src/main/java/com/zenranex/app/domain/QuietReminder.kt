package com.zenranex.app.domain

import java.time.Duration

/**
 * Should the card saying «we haven't opened the app in a week» be on screen?
 *
 * Pure and stateless: a time-dependent rule stays deterministic only if «now» is a parameter.
 *
 * Any record counts as a sign of life, same as any opening of the screen.
 */
object QuietReminder {
    /** How long is the silence, and how often to break it with a card. */
    val SILENCE: Duration = Duration.ofDays(7)
    val REPEAT: Duration = Duration.ofDays(7)

    const val TITLE = "Как дела у питомца?"
    const val TEXT =
        "Неделю не заходили — и это хорошо: значит, поводов не было. " +
            "Но спокойные дни тоже стоит отмечать: как дышит, сколько ест, сколько весит. " +
            "Тогда будет с чем сравнить, если что-то изменится."

    /**
     * @param lastOpenedAt when the screen last appeared; 0 — never.
     * @param lastRecordAt when the last record was made; 0 — never.
     * @param lastRemindedAt when the card last appeared; 0 — never.
     * @param now defaults to the wall clock.
     */
    fun due(
        enabled: Boolean,
        lastOpenedAt: Long,
        lastRecordAt: Long,
        lastRemindedAt: Long,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        if (!enabled) return false
        // Never opened and nothing recorded: no card.
        val lastSeen = maxOf(lastOpenedAt, lastRecordAt)
        // Without this, a fresh install with all zeros would count as decades of silence and show
        // the card at once.
        if (lastSeen <= 0L) return false
        val silent = (now - lastSeen) >= SILENCE.toMillis()
        // A card never shown (0) is due as soon as the silence is; for example, seen on day 0 and
        // reminded on day 3, the card waits until day 10.
        val cardIsDue = (now - lastRemindedAt) >= REPEAT.toMillis()
        return silent && cardIsDue
    }
}
