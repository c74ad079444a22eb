/*
 * Shared helpers for the medications tests. They seed pets and courses through Graph's repository,
 * read today's intakes and grant notifications. The waits poll in real time and idle Robolectric's
 * main looper between checks.
 */
package com.zenranex.app.meds

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.zenranex.app.Graph
import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.entity.Pet
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import ru.zalravik.shared.Species

/** No test may leave the machine: the app's server is a closed local port unless set already. */
fun keepServerLocal() {
    // Set only when absent, so a value passed to the test JVM is kept.
    if (System.getProperty("zenranex.server") == null) System.setProperty("zenranex.server", "http://127.0.0.1:9")
}

fun app(): Application = ApplicationProvider.getApplicationContext()

fun allowNotifications() = shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

fun createPet(name: String, species: Species = Species.CAT): Long =
    runBlocking { Graph.repository.createPet(Pet(name = name, species = species)) }

/** Waits for work on other threads (receivers' coroutines, Room), idling the main looper meanwhile. */
fun waitFor(what: String, check: () -> Boolean) {
    // 500 tries with a 20 ms sleep: about 10 seconds, plus the time spent in check and idle,
    // before failing.
    repeat(500) {
        if (check()) return
        // Idling runs main-thread work posted by other threads, which sleeping alone does not run.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Polls in real time: Room and the receivers work on their own threads. */
fun ComposeTestRule.waitForText(text: String, count: Int? = null) = try {
    // A null count means at least one match; a given count must match exactly.
    waitFor("\"$text\" on screen") { onAllNodesWithText(text).fetchSemanticsNodes().size.let { if (count == null) it > 0 else it == count } }
} catch (e: AssertionError) {
    // Appends a dump of the root's semantics tree to the timeout message.
    throw AssertionError(e.message + "\n" + onAllNodes(isRoot()).printToString())
}

fun ComposeTestRule.waitForNoText(text: String) =
    waitFor("\"$text\" gone") { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

fun seedCourse(
    petId: Long,
    name: String,
    slots: String,
    start: LocalDate = LocalDate.now(),
    end: LocalDate? = null,
    critical: Boolean = false,
): Medication = runBlocking {
    // doseAmount is fixed at 5.0; slots is a comma-separated list of slot names such as
    // MORNING,EVENING.
    val medication = Medication(
        petId = petId, name = name, doseAmount = 5.0, slots = slots,
        startDate = start, endDate = end, critical = critical,
    )
    // Returns the course with the id assigned on save, so callers can later delete it.
    medication.copy(id = Graph.repository.saveMedication(medication))
}

fun intakesToday(petId: Long) = runBlocking {
    // Today is both ends of the range.
    Graph.repository.intakesInRange(petId, LocalDate.now(), LocalDate.now())
}
