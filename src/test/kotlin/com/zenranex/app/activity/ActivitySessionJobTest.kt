package com.zenranex.app.activity

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.domain.activity.Track
import com.zenranex.app.notify.ActivityNotifications
import com.zenranex.app.service.ActivityTrackingService
import com.zenranex.app.start.waitFor
import com.zenranex.app.start.waitForDescription
import com.zenranex.app.start.waitForText
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species

/**
 * J25: a session started on the activity metric's screen. The session's clock code is
 * instrumented, so it reads Robolectric's clock and a test minute passes with idleFor.
 * Each session test is a class of its own, so it runs in a fresh JVM: Compose's main-thread
 * dispatcher is process-wide, and a message of it that one test leaves in the looper (which
 * Robolectric empties between tests) stalls Compose in the next test.
 */
/** The tap on the session's ongoing notification: MainActivity started by its intent. */
internal fun Application.openFromOngoingNotification(): ActivityController<MainActivity> {
    val ongoing = getSystemService(NotificationManager::class.java)!!.activeNotifications
        .single { it.id == ActivityNotifications.ONGOING_ID }.notification
    return Robolectric.buildActivity(MainActivity::class.java, shadowOf(ongoing.contentIntent).savedIntent).setup()
}

@Config(
    qualifiers = "w360dp-h800dp",
    instrumentedPackages = ["com.zenranex.app.domain.activity", "com.zenranex.app.data.activity", "com.zenranex.app.service"],
)
abstract class ActivitySessionSteps {

    @get:Rule val compose = createEmptyComposeRule()

    protected val app = ApplicationProvider.getApplicationContext<Application>()

    protected fun pass(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        compose.waitForIdle()
    }

    /**
     * Waits up to 30 s for [text] without moving the clock the session counts by (the shared
     * waitFor lets 16 ms pass each round, which a slow machine would add to the pets' minutes).
     */
    protected fun waitStill(text: String) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun newPet(name: String, species: Species) =
        runBlocking(Dispatchers.IO) { Graph.repository.createPet(Pet(name = name, species = species)) }

    protected fun savedRecords(): List<HealthRecord> = runBlocking(Dispatchers.IO) {
        Graph.prefs.pendingActivityRatings.value.map { Graph.repository.getRecord(it)!! }
    }

    /** From the pet's dashboard, as a user: the menu, the activity metric, the start button. */
    protected fun startOnActivityScreen(petId: Long, start: String, alsoPick: String): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PET_ID, petId),
        ).setup()
        // Up to 30 s for what comes from the database, on a loaded machine.
        compose.waitForDescription("Меню", timeoutMs = 30_000)
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onAllNodesWithText(MetricType.ACTIVITY.title).onLastDrawerItem().performScrollTo().performClick()
        compose.waitFor("start button", timeoutMs = 30_000) { compose.onAllNodesWithContentDescription(start).fetchSemanticsNodes().isNotEmpty() }
        openPicker(start, alsoPick)
        compose.onNodeWithText(alsoPick).performClick()
        compose.onNodeWithText("Продолжить").performClick()
        waitStill("Завершить и сохранить")
        return controller
    }

    /**
     * Opens the pet picker until it lists [pet]. The picker loads the pets in an effect, which the
     * test's effect dispatcher runs at once (not after the frame, as on the phone), finishing on
     * the database thread; now and then the loaded list was seen lost there: the picker stayed
     * empty with no work pending while the database had the pets. A user closes such a picker and
     * opens it again; so does this.
     */
    private fun openPicker(start: String, pet: String) {
        for (attempt in 1..3) {
            compose.onNodeWithContentDescription(start).performClick()
            val listed = runCatching { compose.waitForText(pet, timeoutMs = 10_000) }
            if (listed.isSuccess || attempt == 3) return listed.getOrThrow()
            compose.onNodeWithText("Отмена").performClick()
        }
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onLastDrawerItem() =
        get(fetchSemanticsNodes().size - 1)
}

@RunWith(AndroidJUnit4::class)
class ActivitySessionJobTest : ActivitySessionSteps() {

    private fun fix(lat: Double, accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = 37.62
        this.accuracy = accuracy
        time = ShadowSystem.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun walkForTwoPetsTracksSavesAndAsksTheRating() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val barsik = newPet("Барсик", Species.DOG)
        val murka = newPet("Мурка", Species.CAT)
        startOnActivityScreen(barsik, "Начать прогулку", alsoPick = "Мурка")
        compose.onNodeWithText("Прогулка").assertIsDisplayed()

        // Android starts the tracking service, which goes foreground with the ongoing notification.
        val started = shadowOf(app).nextStartedService
        assertEquals(ActivityTrackingService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(ActivityTrackingService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(ActivityNotifications.ONGOING_ID, shadowOf(service).lastForegroundNotificationId)

        // 600 m to the north: 12 steps of 50 m, a fix every 10 s.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java)!!)
        for (i in 0..12) {
            locations.simulateLocation(fix(55.75 + i * STEP_50_M, accuracy = 5f))
            pass(Duration.ofSeconds(10))
        }
        assertEquals(600.0, Graph.activitySessions.current!!.distanceMeters, 1.0)
        compose.waitForText("600 м")
        // A fix only 60 m accurate is dropped.
        locations.simulateLocation(fix(55.76, accuracy = 60f))
        pass(Duration.ofSeconds(10))
        assertEquals(13, Graph.activitySessions.current!!.points.size)

        compose.onNodeWithText("Завершить и сохранить").performClick()
        compose.waitFor("session ends", timeoutMs = 30_000) { Graph.activitySessions.current == null }
        assertEquals(2, Graph.prefs.pendingActivityRatings.value.size)
        val records = savedRecords()
        assertEquals(listOf(barsik, murka), records.map { it.petId })
        records.forEach {
            assertEquals(MetricType.ACTIVITY, it.metric)
            assertEquals(2.0, it.value1!!, 0.0)            // 140 s, in minutes
            assertEquals(0.6, it.value2!!, 0.002)          // km
            assertEquals(13, Track.decode(it.textValue).size)
            assertEquals("Прогулка", it.note)
        }

        // The rating dialog asks about the first record.
        compose.waitForText("Прогулка записана — Барсик", timeoutMs = 30_000)
        compose.onNodeWithText("Активно").performClick()
        compose.waitFor("rating saved", timeoutMs = 30_000) { Graph.prefs.pendingActivityRatings.value.size == 1 }
        assertEquals(4.0, runBlocking(Dispatchers.IO) { Graph.repository.getRecord(records[0].id)!!.value3 }!!, 0.0)
    }

    private companion object {
        /** 50 m of latitude in degrees. */
        const val STEP_50_M = 50.0 / 111_194.93
    }
}
