/*
 * Starts MainActivity with a notification-style intent for a stored pet, then hands the running
 * activity further intents through onNewIntent. Each must open its screen: a named dose slot, an
 * unknown slot, the ongoing session notification's own tap, and the sign-in redirect link. Every
 * delivery idles the main looper and compose before the wait for text.
 */
package com.zenranex.app.start

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.domain.activity.ActivityKind
import com.zenranex.app.domain.activity.ActivityRecorder
import com.zenranex.app.notify.ActivityNotifications
import com.zenranex.stubs.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * J2: what a notification tap or the sign-in redirect hands MainActivity opens its screen,
 * also in the running activity (singleTop: onNewIntent).
 */
@RunWith(AndroidJUnit4::class)
class LaunchRequestJobTest {

    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh stub server per test, started before it and stopped after.
     */
    private lateinit var stub: StubServer
    private lateinit var controller: ActivityController<MainActivity>

    @Before fun startStub() { stub = StubServer.start() }

    @After fun stopStub() { stub.stop() }

    /** As a notification builds it: NEW_TASK | CLEAR_TOP to MainActivity. */
    private fun tap(extras: Intent.() -> Unit) =
        Intent(app, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).apply(extras)

    /**
     * Hands the intent to the already running activity rather than starting a new one; the main
     * looper is idled because Robolectric keeps it paused, so posted work would otherwise not run.
     */
    private fun deliver(intent: Intent) {
        controller.newIntent(intent)
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @Test
    fun launchRequestsOpenTheirScreens() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The pet is created before the activity starts, off the main thread, and its id is
        // carried in the launch intent.
        val petId = runBlocking(Dispatchers.IO) { Graph.repository.createPet(Pet(name = "Барсик")) }

        // setup() takes the activity through create, start and resume with this first intent.
        controller = Robolectric.buildActivity(MainActivity::class.java, tap { putExtra(MainActivity.EXTRA_PET_ID, petId) }).setup()
        compose.waitForDescription("Меню")

        deliver(tap { putExtra(MainActivity.EXTRA_DOSE_SLOT, "MORNING") })
        compose.waitForText("Приём лекарств · Утро")
        compose.onNodeWithText("Приём лекарств · Утро").assertIsDisplayed()

        // An unknown slot name opens all doses.
        deliver(tap { putExtra(MainActivity.EXTRA_DOSE_SLOT, "NOON") })
        compose.waitForText("Приём лекарств")
        compose.onNodeWithText("Приём лекарств").assertIsDisplayed()

        // The ongoing session notification's own tap.
        ActivityRecorder.start(app, listOf(petId), ActivityKind.PLAY, "Барсик")
        // Starting a session must leave exactly one active notification with the ongoing id.
        val ongoing = app.getSystemService(NotificationManager::class.java)!!.activeNotifications
            .single { it.id == ActivityNotifications.ONGOING_ID }.notification
        deliver(shadowOf(ongoing.contentIntent).savedIntent)
        compose.waitForText("Игра")
        compose.onNodeWithText("Игра").assertIsDisplayed()
        // Ends the session so it does not outlive this check.
        ActivityRecorder.cancel(app)

        // A view intent with the sign-in scheme, as the redirect delivers it.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("zalravik://auth?code=abc")))
        compose.waitForText("Напоминать в спокойные дни")
        compose.onNodeWithText("Напоминать в спокойные дни").assertIsDisplayed()   // the account screen
    }
}
