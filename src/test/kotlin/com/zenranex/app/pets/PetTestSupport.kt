/*
 * Helpers shared by the pet tests: the server guard, node counts, waits and two navigation paths
 * through MainActivity. Each wait calls waitForIdle on every poll, so pending recomposition and
 * main-thread work run between checks. Each wait gives up after 30 s with the rule's timeout
 * exception.
 */
package com.zenranex.app.pets

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.zenranex.app.MainActivity

/** No test may leave the machine: the app's server is a closed local port unless set already. */
internal fun keepServerLocalForPets() {
    if (System.getProperty("zenranex.server") == null) System.setProperty("zenranex.server", "http://127.0.0.1:9")
}

/**
 * The type createAndroidComposeRule<MainActivity>() returns, so back can reach the activity.
 */
internal typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Counts matching nodes in the merged tree; the result is zero when nothing matches.
 */
internal fun ComposeTestRule.count(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().size

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { waitForIdle(); count(text, substring) > 0 }

internal fun ComposeTestRule.waitForDescription(description: String) =
    waitUntil(30_000) { waitForIdle(); onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitNoDescription(description: String) =
    waitUntil(30_000) { waitForIdle(); onAllNodesWithContentDescription(description).fetchSemanticsNodes().isEmpty() }

/** From the list: "+", a name, save; the new pet's dashboard opens. */
internal fun ComposeTestRule.addPet(name: String) {
    // Leaves the app on the new pet's dashboard, so callers go back to reach the list.
    onNodeWithContentDescription("Добавить питомца").performClick()
    waitForText("Новый питомец")
    onNodeWithText("Кличка").performTextInput(name)
    onNodeWithText("Сохранить").performClick()
    waitForDescription("Меню")
}

/** From the list: tap the pet's tile, then its profile from the dashboard's menu. */
internal fun ComposeTestRule.openProfile(name: String) {
    waitForText(name)
    onAllNodesWithText(name).onFirst().performClick()
    waitForDescription("Меню")
    onNodeWithContentDescription("Меню").performClick()
    onNodeWithText("Профиль питомца").performClick()
    // The name field shows that the profile screen has loaded.
    waitForText("Кличка")
}

/**
 * Goes through the dispatcher on the UI thread, so the screen's own back handling runs just as it
 * would for a system back.
 */
internal fun MainRule.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
