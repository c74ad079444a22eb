package com.zenranex.app.start

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Waits for [condition] while the main looper runs what background work (Room, HTTP) posts to
 * it, a frame at a time; compose's waitUntil alone does not run it under Robolectric's paused
 * looper.
 */
fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!condition()) {
        if (System.nanoTime() > end) {
            throw AssertionError("$what: timed out; screen:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        waitForIdle()
    }
}

/** Waits until a node with exactly [text] is on the screen. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitFor("«$text»", timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits until a node described exactly as [description] is on the screen. */
fun ComposeTestRule.waitForDescription(description: String, timeoutMs: Long = 10_000) =
    waitFor("($description)", timeoutMs) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
