package com.zenranex.app.activity

import android.Manifest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.start.waitFor
import com.zenranex.app.start.waitForText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.zalravik.shared.Species

/** J25, play: each pet's own pause and leaving; a session without a track. */
@RunWith(AndroidJUnit4::class)
class PlaySessionJobTest : ActivitySessionSteps() {

    @Test
    fun playSavesOnlyTheTimeEachPetRan() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val barsik = newPet("Барсик", Species.DOG)
        val murka = newPet("Мурка", Species.CAT)
        val first = startOnActivityScreen(barsik, "Начать игру", alsoPick = "Мурка")

        pass(Duration.ofMinutes(2))
        waitStill("Пауза")
        compose.onAllNodesWithText("Пауза")[1].performScrollTo().performClick()           // Мурка pauses at 2 min
        pass(Duration.ofMinutes(3))
        waitStill("Продолжить")
        compose.onAllNodesWithText("Закончить")[0].performScrollTo().performClick()       // Барсик leaves at 5 min
        pass(Duration.ofMinutes(1))
        waitStill("вышел")
        compose.onNodeWithText("Продолжить").performScrollTo().performClick()  // Мурка goes on at 6 min
        pass(Duration.ofMinutes(2))

        // The user leaves the app and comes back through the session's ongoing notification.
        first.pause().stop().destroy()
        app.openFromOngoingNotification()
        waitStill("Завершить и сохранить")
        compose.onNodeWithText("Завершить и сохранить").performClick()  // at 8 min

        compose.waitFor("session ends", timeoutMs = 30_000) { Graph.activitySessions.current == null }
        val minutes = savedRecords().associate { it.petId to it.value1 }
        assertEquals(mapOf(barsik to 5.0, murka to 4.0), minutes)
        savedRecords().forEach { assertNull(it.value2); assertNull(it.textValue) }

        // The pet list stays; Барсик's dashboard asks the rating.
        compose.waitForText("Мурметрика", timeoutMs = 30_000)
        compose.onNodeWithText("Барсик").performClick()
        compose.waitForText("Игра записана — Барсик", timeoutMs = 30_000)
    }
}
