/*
 * Builds a Russian label counting down to a deletion due 24 hours after requestedAt, using
 * hourWord for the plural form.
 */
package com.zenranex.app.ui.common

import kotlin.math.ceil

/** Подпись обратного отсчёта до окончательного удаления (24 ч после запроса). */
object DeleteCountdown {
    fun text(requestedAt: Long, now: Long = System.currentTimeMillis()): String {
        val deadline = requestedAt + 86_400_000L
        val remaining = deadline - now
        if (remaining <= 0) return "Удаляется"
        // Rounds up, so 61 minutes left gives 2. Exactly one hour gives 1, which shows the
        // within-an-hour label.
        val hours = ceil(remaining / 3_600_000.0).toInt()
        return if (hours > 1) "Удалится через $hours ${hourWord(hours)}" else "Удалится в течение часа"
    }

    private fun hourWord(n: Int): String {
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            mod10 == 1 && mod100 != 11 -> "час"
            // Numbers ending in 11–14 take "часов", e.g. 12 gives "часов" and 22 gives "часа".
            mod10 in 2..4 && (mod100 !in 12..14) -> "часа"
            else -> "часов"
        }
    }
}
