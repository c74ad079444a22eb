/*
 * Launches MainActivity through the compose rule and checks what start-up left behind: the
 * application class, the empty pet list text, three notification channels, one unique daily work
 * entry and one alarm per dose slot.
 */
package com.zenranex.app.start

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.zenranex.app.MainActivity
import com.zenranex.app.ZenraNexApp
import com.zenranex.app.notify.ActivityNotifications
import com.zenranex.app.notify.MedicationNotifications
import com.zenranex.app.notify.Notifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.zalravik.shared.DoseSlot

/** J1: the app icon starts ZenraNexApp (every start-up step) and MainActivity on the pet list. */
@RunWith(AndroidJUnit4::class)
class StartJobTest {

    /**
     * The rule launches MainActivity before the test body runs.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun iconLaunchRunsStartUpAndShowsEmptyPetList() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric creates the manifest's application class, so the context must be
        // ZenraNexApp.
        assertTrue(app is ZenraNexApp)

        compose.onNodeWithText("Добавьте первого питомца, чтобы начать вести дневник здоровья").assertIsDisplayed()

        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // The channel id is the assertion message, so a failure names the missing channel.
        listOf(Notifications.CHANNEL_CARE, MedicationNotifications.CHANNEL_ALARM, ActivityNotifications.CHANNEL)
            .forEach { assertNotNull(it, notifications.getNotificationChannel(it)) }
        // ReminderWorker.schedule ran with WorkManager set up on demand, as on a device.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("care_reminders_daily").get()
        assertEquals(1, work.size)
        // The start-up coroutine ends with MedicationAlarms.rescheduleNow: one alarm per slot.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        // Alarms are set at the end of an asynchronous start-up, so the count is polled for up to
        // 30 seconds rather than read once.
        compose.waitUntil(30_000) { compose.waitForIdle(); alarms.scheduledAlarms.size == DoseSlot.entries.size }
    }
}
