/*
 * Checks QuietReminder.due against a fixed clock: a quiet reminder is expected only when it is
 * enabled, the app was last opened over a week ago, no newer record exists and no card was shown
 * in the last week.
 */
package com.zenranex.app.reminders

import com.zenranex.app.domain.QuietReminder
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QuietReminderRuleTest {
    private val now = 1_750_000_000_000L
    private fun daysAgo(days: Long) = now - Duration.ofDays(days).toMillis()

    /**
     * Every time defaults to zero, meaning never.
     */
    private fun due(enabled: Boolean = true, opened: Long = 0, record: Long = 0, reminded: Long = 0) =
        QuietReminder.due(enabled, opened, record, reminded, now)

    @Test
    fun dueOnlyAfterAWeekOfSilenceAndAWeekSinceTheLastCard() {
        assertTrue(due(opened = daysAgo(8)))
        // Exactly seven days since the last card is already enough.
        assertTrue(due(opened = daysAgo(20), reminded = daysAgo(7)))
        assertFalse(due(opened = daysAgo(6)))
        assertFalse(due(opened = daysAgo(8), record = daysAgo(2)))
        assertFalse(due(opened = daysAgo(20), reminded = daysAgo(3)))
    }

    @Test
    fun neverWhenTurnedOffOrNothingWasEverSeen() {
        assertFalse(due(enabled = false, opened = daysAgo(30)))
        assertFalse(due())
    }
}
