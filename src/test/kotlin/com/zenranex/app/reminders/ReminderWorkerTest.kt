/*
 * Runs ReminderWorker directly under Robolectric and reads what it posts through the shadow
 * NotificationManager. The first test seeds a vaccination due tomorrow and expects one care
 * notification. It then expects nothing from a second run on the same day, and opens MainActivity
 * from the notification's saved intent. The second test backdates the last app opening by eight
 * days, expects the quiet reminder with a single action, and fires that action to turn the
 * reminder off.
 */
package com.zenranex.app.reminders

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.entity.Treatment
import com.zenranex.app.meds.allowNotifications
import com.zenranex.app.meds.app
import com.zenranex.app.meds.createPet
import com.zenranex.app.meds.keepServerLocal
import com.zenranex.app.meds.waitFor
import com.zenranex.app.meds.waitForText
import com.zenranex.app.notify.Notifications
import com.zenranex.app.notify.QuietReminderNotification
import com.zenranex.app.notify.ReminderWorker
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.zalravik.shared.IntervalKind
import ru.zalravik.shared.TreatmentType

@RunWith(AndroidJUnit4::class)
class ReminderWorkerTest {
    companion object {
        @BeforeClass @JvmStatic fun local() = keepServerLocal()
    }

    @get:Rule val compose = createEmptyComposeRule()

    private val manager get() = app().getSystemService(NotificationManager::class.java)!!
    /**
     * Keeps only notifications on the given channel, so posts on other channels cannot break the
     * single() checks.
     */
    private fun posted(channel: String) = shadowOf(manager).allNotifications.filter { it.channelId == channel }

    /**
     * Builds the worker for the app context and awaits doWork inside runBlocking, so each call is
     * one complete worker run before the test goes on.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<ReminderWorker>(app()).build().doWork() }

    @Test
    fun j24_morningRunPostsTheDueReminderOnceADayAndItsTapOpensThePet() {
        allowNotifications()
        val petId = createPet("Мурка")
        // The yearly vaccination falls due tomorrow: the eve is a notification day.
        runBlocking {
            Graph.repository.saveTreatment(
                Treatment(
                    petId = petId, type = TreatmentType.VACCINATION, product = "Нобивак",
                    date = LocalDate.now().plusDays(1).minusWeeks(52), intervalKind = IntervalKind.ANNUAL,
                ),
            )
        }

        assertEquals(ListenableWorker.Result.success(), runWorker())
        val reminder = posted(Notifications.CHANNEL_CARE).single()
        assertEquals("Скоро вакцинация · Мурка", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // The shade is cleared first, so an empty shade after the rerun shows the second run on
        // the same day posted nothing.
        manager.cancelAll()
        runWorker()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        // The PendingIntent's saved Intent starts a fresh MainActivity, which must show the
        // reminder's screen.
        ActivityScenario.launch<MainActivity>(shadowOf(reminder.contentIntent).savedIntent).use {
            compose.waitForText("Скоро вакцинация")
        }
    }

    @Test
    fun j24_quietReminderAfterASilentWeekAndItsActionTurnsItOff() {
        allowNotifications()
        createPet("Мурка")
        Graph.prefs.lastOpenedAt = System.currentTimeMillis() - Duration.ofDays(8).toMillis()

        runWorker()
        val quiet = posted(QuietReminderNotification.CHANNEL).single()
        assertEquals("Больше не напоминать", quiet.actions.single().title.toString())

        // The removal is waited for before the preference is read.
        quiet.actions.single().actionIntent.send()
        waitFor("the quiet reminder removed") { posted(QuietReminderNotification.CHANNEL).isEmpty() }
        assertFalse(Graph.prefs.quietReminderEnabled)
    }
}
