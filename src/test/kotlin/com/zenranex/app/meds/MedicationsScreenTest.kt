/*
 * Tests the medications screen through MainActivity. It covers opening the screen from the drawer,
 * creating a course, confirming and undoing doses, switching the timeline range and the
 * exact-alarm readiness dialog. Data is seeded through the repository helpers and checked both on
 * screen and in storage. AlarmManager's shadow is read to confirm that changing the morning time
 * re-arms that slot.
 */
package com.zenranex.app.meds

import android.app.AlarmManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.notify.MedicationAlarms
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import ru.zalravik.shared.chart.Periods

@RunWith(AndroidJUnit4::class)
class MedicationsScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun local() = keepServerLocal()
    }

    /**
     * The rule launches the activity before the test body, so openMedications waits for the seeded
     * pet's name instead of assuming it is shown.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The final wait on the today section makes later lookups run against the loaded screen.
     */
    private fun openMedications(petName: String) {
        compose.waitForText(petName)
        compose.onNodeWithText(petName).performClick()
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Лекарства").performClick()
        compose.waitForText("Сегодня")
    }

    /**
     * Counts matching nodes without asserting, so zero is a valid answer.
     */
    private fun countOf(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun j19_newCourseGivesTodaysDosesAndMorningTimeRearmsItsAlarm() {
        createPet("Барсик")
        openMedications("Барсик")

        compose.onNodeWithText("Назначить", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Препарат").performTextInput("Предни")
        compose.onNodeWithText("Преднизолон").performClick() // the dictionary's suggestion
        compose.onNodeWithText("Доза").performTextReplacement("5")
        // performScrollTo brings items below the fold into view before each click.
        compose.onNodeWithText("Вечер").performScrollTo().performClick()
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // Waits for exactly two, so an extra or missing dose row fails as well.
        compose.waitForText("Дать", count = 2)

        compose.onNodeWithText("Указать утро").performScrollTo().performClick()
        compose.onNodeWithText("Время, ЧЧ:ММ").performTextReplacement("07:30")
        compose.onNodeWithText("Готово").performClick()
        val now = LocalDateTime.now()
        // The next 07:30 strictly after now: today if it is still ahead, otherwise tomorrow; at
        // 09:00 the expected trigger is tomorrow at 07:30.
        val at = LocalDate.now().atTime(7, 30).let { if (it.isAfter(now)) it else it.plusDays(1) }
        // Converted in the default zone and compared with triggerAtMs exactly, to the millisecond.
        val expected = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val alarms = shadowOf(app().getSystemService(AlarmManager::class.java))
        // Uses any, because the other slots stay armed alongside the morning one.
        waitFor("the morning alarm at 07:30") {
            alarms.scheduledAlarms.any {
                shadowOf(it.operation).savedIntent.getStringExtra(MedicationAlarms.EXTRA_SLOT) == "MORNING" &&
                    it.triggerAtMs == expected
            }
        }
    }

    @Test
    fun j20_confirmMarksTheDoseGivenAndUndoRevertsIt() {
        val petId = createPet("Барсик")
        seedCourse(petId, "Преднизолон", "MORNING,EVENING")
        openMedications("Барсик")
        compose.waitForText("Дать", count = 2)

        // onFirst confirms one dose only, so after undo both rows must offer the button again.
        compose.onAllNodesWithText("Дать").onFirst().performClick()
        compose.waitForText("дано")
        assertEquals(1, intakesToday(petId).size)

        compose.onNodeWithText("Отменить").performClick()
        compose.waitForText("Дать", count = 2)
        assertTrue(intakesToday(petId).isEmpty())
    }

    @Test
    fun j21_timelineShowsCoursesOver30And7Days() {
        val today = LocalDate.now()
        val petId = createPet("Барсик")
        // Started ten days ago and still open, so it falls in both the 30-day and 7-day windows.
        seedCourse(petId, "Преднизолон", "MORNING", start = today.minusDays(10))
        // A course cancelled after it ended two weeks ago shows in the 30-day view only.
        val cancelled = seedCourse(petId, "Габапентин", "EVENING", start = today.minusDays(20), end = today.minusDays(15))
        // Its end 15 days ago lies inside the 30-day window and outside the 7-day one.
        runBlocking { Graph.repository.deleteMedication(cancelled) }
        openMedications("Барсик")

        // Scrolls the single scrollable container until the range chip is reached.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("7 дн."))
        // A 30-day window runs from today minus 29 days through today, with both ends included.
        compose.waitForText(Periods.title(today.minusDays(29), today, today))
        compose.waitForText("Габапентин")

        compose.onNodeWithText("7 дн.").performClick()
        compose.waitForText(Periods.title(today.minusDays(6), today, today))
        compose.waitForNoText("Габапентин")
        // The ongoing course keeps the 7-day view from showing the empty-period note.
        assertEquals(0, countOf("В этот период назначений не было."))
    }

    @Test
    fun j23_readinessDialogListsExactAlarmsWhileTheyAreRefused() {
        // Exact alarms are refused before the screen opens, so the readiness check sees the
        // refusal.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        createPet("Барсик")
        openMedications("Барсик")

        compose.onNodeWithText("Назначить", useUnmergedTree = true).performClick()
        // onNode requires exactly one toggleable node in the sheet; switching it is expected to
        // bring up the readiness dialog.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitForText("Точные будильники")
        assertTrue(countOf("Открыть настройки") > 0)

        // Permission is granted while the dialog is open, and re-checking must drop the
        // exact-alarm line.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        compose.onNodeWithText("Проверить снова").performClick()
        compose.waitForNoText("Точные будильники")
    }
}
