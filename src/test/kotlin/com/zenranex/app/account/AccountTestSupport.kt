package com.zenranex.app.account

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenranex.app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

internal val app: Application get() = ApplicationProvider.getApplicationContext()

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { waitForIdle(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The pet list's account button (the icon beside the app's title). */
internal fun ComposeTestRule.openAccount() {
    waitForText("Мурметрика")
    // The last of the title's clickable siblings: the sync button stands before it once signed in.
    onAllNodes(hasClickAction() and hasAnySibling(hasText("Мурметрика"))).onLast().performClick()
    waitForText("Приложение")
}

/** The VIEW intents the app has started since the last call (the browser, a download). */
internal fun startedViews(): List<Intent> =
    generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.toList()

/** What a browser does with the sign-in page: follows it to the app's return address. */
internal fun redirectOf(page: String): String {
    val connection = URL(page).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    return try {
        connection.getHeaderField("Location")
    } finally {
        connection.disconnect()
    }
}

/** Starts MainActivity as the launcher does, runs [block], and always takes the activity down. */
internal fun withMainActivity(block: (ActivityController<MainActivity>) -> Unit) {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    try {
        block(controller)
    } finally {
        controller.pause().stop().destroy()
    }
}
