/*
 * Tests medication alarms through Robolectric's shadows. Alarms are armed by the app itself, and
 * the receiver is fired directly with a slot extra. The tests then read back the scheduled alarms,
 * posted notifications, vibration and stored intakes. Each test seeds a pet and a course through
 * the shared helpers and polls with waitFor, because receivers and the database work off the main
 * thread. The class keeps the server local, and the alarm sound is stopped after each test.
 */
package com.zenranex.app.meds

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.notify.AlarmPlayer
import com.zenranex.app.notify.BootReceiver
import com.zenranex.app.notify.MedicationAlarmReceiver
import com.zenranex.app.notify.MedicationAlarms
import com.zenranex.app.ui.alarm.AlarmActivity
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.zalravik.shared.DoseSlot

@RunWith(AndroidJUnit4::class)
class MedicationAlarmsTest {
    companion object {
        /**
         * Runs once before any test in the class, so no test reaches a real server.
         */
        @BeforeClass @JvmStatic fun local() = keepServerLocal()
    }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Read through getters, so each use asks the current application for the service and its
     * shadow.
     */
    private val alarms get() = shadowOf(app().getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app().getSystemService(NotificationManager::class.java))
    private val vibrator get() = shadowOf(app().getSystemService(Vibrator::class.java))

    /** The medication alarms armed now, by slot. */
    private fun slotAlarms() = alarms.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == MedicationAlarms.ACTION_FIRE }
        .associateBy { DoseSlot.valueOf(shadowOf(it.operation).savedIntent.getStringExtra(MedicationAlarms.EXTRA_SLOT)!!) }

    /** The app arms every slot at start; waiting for it keeps it from racing the test. */
    private fun awaitStartupAlarms() = waitFor("the start-up alarms") { slotAlarms().size == DoseSlot.entries.size }

    /**
     * Sends the same action and slot extra that a scheduled alarm carries, straight to the
     * receiver, without waiting for AlarmManager.
     */
    private fun fire(slot: DoseSlot) = app().sendBroadcast(
        Intent(app(), MedicationAlarmReceiver::class.java)
            .setAction(MedicationAlarms.ACTION_FIRE)
            .putExtra(MedicationAlarms.EXTRA_SLOT, slot.name),
    )

    /**
     * Stops any sound a critical dose started, so a test that leaves the alarm ringing does not
     * affect the next one.
     */
    @After
    fun silence() = AlarmPlayer.stop()

    @Test
    fun j22_slotAlarmPostsTheDoseNotificationWhoseActionsSnoozeAndConfirm() {
        allowNotifications()
        val petId = createPet("Барсик")
        seedCourse(petId, "Преднизолон", "MORNING")
        // Waits for start-up arming before cancelling the morning slot, so a later MORNING entry
        // in slotAlarms can only come from the receiver re-arming it.
        awaitStartupAlarms()
        MedicationAlarms.cancel(app(), DoseSlot.MORNING)

        fire(DoseSlot.MORNING)
        waitFor("the notification and the re-armed slot") {
            notifications.getNotification(4000) != null && DoseSlot.MORNING in slotAlarms()
        }
        val notification = notifications.getNotification(4000)
        assertEquals(listOf("Принято", "Отложить 15 мин"), notification.actions.map { it.title.toString() })
        // A non-critical dose posts its notification without vibrating.
        assertFalse(vibrator.isVibrating)

        // Taken before the snooze action fires, so the new trigger must fall within one minute
        // after now plus 15 minutes; at 10:00:00 that accepts 10:15:00 to 10:16:00.
        val snoozedAt = System.currentTimeMillis() + 15 * 60_000
        // Action 1 is snooze, as the title check above fixes the order.
        notification.actions[1].actionIntent.send()
        waitFor("the snoozed alarm") {
            slotAlarms()[DoseSlot.MORNING]?.triggerAtMs?.let { it in snoozedAt..snoozedAt + 60_000 } == true
        }

        // Action 0 confirms; the intake is written on another thread, hence the wait.
        notification.actions[0].actionIntent.send()
        waitFor("the dose confirmed") { intakesToday(petId).size == 1 }
    }

    @Test
    fun j22_criticalDoseRingsAndTheAlarmScreenConfirmsAndSilences() {
        allowNotifications()
        val petId = createPet("Барсик")
        // A critical course makes the fire open the alarm screen and vibrate, as checked below.
        seedCourse(petId, "Инсулин", "EVENING", critical = true)

        fire(DoseSlot.EVENING)
        waitFor("the alarm screen") {
            // peek leaves the intent queued, so nextStartedActivity below launches the same one.
            shadowOf(app()).peekNextStartedActivity()?.component?.className == AlarmActivity::class.java.name
        }
        assertTrue(vibrator.isVibrating)
        waitFor("the alarm notification") { notifications.getNotification(4000 + DoseSlot.EVENING.ordinal) != null }

        // Robolectric only records started activities, so the recorded intent is launched by hand
        // to get a real AlarmActivity.
        ActivityScenario.launch<AlarmActivity>(shadowOf(app()).nextStartedActivity).use {
            compose.waitForText("Инсулин")
            compose.onNodeWithText("Всё дал").performClick()
            waitFor("the dose confirmed") { intakesToday(petId).size == 1 }
            // Confirming on the alarm screen also stops the vibration.
            assertFalse(vibrator.isVibrating)
        }
    }

    @Test
    fun j22_bootRearmsEverySlot() {
        awaitStartupAlarms()
        // Every slot is cleared first, so the wait below passes only if the boot receiver arms
        // them again.
        DoseSlot.entries.forEach { MedicationAlarms.cancel(app(), it) }
        assertTrue(slotAlarms().isEmpty())

        // An explicit component routes the broadcast to BootReceiver.
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(app(), BootReceiver::class.java)))
        waitFor("every slot armed again") { slotAlarms().keys == DoseSlot.entries.toSet() }
    }

    @Test
    fun j20_notificationTapOpensTheSlotsDosesWhereATapConfirmsAndUndoes() {
        val petId = createPet("Барсик")
        runBlocking { Graph.slotTimes.set(DoseSlot.MORNING, LocalTime.now().withSecond(0).withNano(0)) }
        seedCourse(petId, "Преднизолон", "MORNING")
        // Carries the slot extra that a notification tap would carry; the test expects
        // MainActivity to open that slot's doses on launch.
        val tap = Intent(app(), MainActivity::class.java).putExtra(MainActivity.EXTRA_DOSE_SLOT, DoseSlot.MORNING.name)

        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitForText("Приём лекарств · Утро")
            compose.waitForText("Преднизолон")
            // The first tap records an intake; a second tap on the same row removes it.
            compose.onNodeWithText("Преднизолон").performClick()
            compose.waitForText("дано")
            assertEquals(1, intakesToday(petId).size)

            compose.onNodeWithText("Преднизолон").performClick()
            compose.waitForNoText("дано")
            assertTrue(intakesToday(petId).isEmpty())
        }
    }
}
