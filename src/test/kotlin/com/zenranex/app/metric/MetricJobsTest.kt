/*
 * Tests a pet's metric screens in MainActivity. Records are seeded through Graph.repository, then
 * a metric is opened. The test acts in Compose and checks both the rendered text and the stored
 * records. Helpers such as openMetric, clickText, waitOrTell and records do the navigation and
 * polling, while the local functions build timestamps and weight records. Values show with a comma
 * and two decimals, so 4.2 appears as 4,20 кг.
 */
package com.zenranex.app.metric

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.StoredAttachment
import com.zenranex.app.data.entity.AttachmentKind
import com.zenranex.app.data.entity.HealthRecord
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.zalravik.shared.MetricType

/** Jobs J10–J16 on a pet's metric screen, reached from the pet list and the dashboard's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class MetricJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val repo get() = Graph.repository

    /**
     * Local noon by default, daysAgo days before today, as epoch milliseconds in the default zone;
     * at(0) is today at 12:00.
     */
    private fun at(daysAgo: Long, time: LocalTime = LocalTime.NOON): Long =
        LocalDate.now().minusDays(daysAgo).atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Stores the weight in value1; runBlocking returns the id that saveRecord gives.
     */
    private fun weight(petId: Long, value: Double, daysAgo: Long, time: LocalTime = LocalTime.NOON) = runBlocking {
        repo.saveRecord(HealthRecord(petId = petId, metric = MetricType.WEIGHT, timestamp = at(daysAgo, time), value1 = value))
    }

    /**
     * Top edge in root coordinates, used to compare screen order; onNodeWithText fails if the text
     * matches more than one node.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun j10_addAndEditAWeight() {
        val id = seedPet("Барсик")
        weight(id, 4.2, daysAgo = 1)
        compose.openMetric("Барсик", MetricType.WEIGHT)
        compose.waitForText("4,20 кг")

        compose.clickText("Добавить")
        compose.waitForText("Сохранить")
        // The weight is required: nothing typed, nothing to save.
        compose.onNode(hasText("Сохранить") and hasClickAction()).assertIsNotEnabled()
        // Typed with a comma, the way the screen shows numbers.
        compose.onNode(hasSetTextAction() and hasText("Вес")).performTextInput("4,35")
        compose.onNode(hasText("Сохранить") and hasClickAction()).assertIsEnabled().performClick()

        // Newest first, and the line chart instead of the empty-chart note.
        compose.waitForText("4,35 кг")
        // A smaller top means higher on screen, so the newer record is listed first.
        assertTrue(top("4,35 кг") < top("4,20 кг"))
        assertEquals(0, compose.onAllNodesWithText("За выбранный период данных нет").fetchSemanticsNodes().size)

        // onFirst picks the top row, which is the 4,35 record just added.
        compose.onAllNodesWithContentDescription("Изменить").onFirst().performClick()
        compose.waitForText("Изменить запись")
        compose.onNode(hasSetTextAction() and hasText("Вес")).performTextReplacement("4,4")
        compose.clickText("Сохранить")
        compose.waitForText("4,40 кг")
        compose.waitForNoText("4,35 кг")
        // The edit replaced 4.35 in the same record instead of adding one, so exactly two values
        // remain, newest first.
        assertEquals(listOf(4.4, 4.2), records(id, MetricType.WEIGHT).sortedByDescending { it.timestamp }.map { it.value1 })
    }

    @Test
    fun j10_editingThePressureKeepsThePulseSplitOutOfIt() {
        val id = seedPet("Барсик")
        runBlocking {
            // value1 holds the pulse and value3 the lower pressure, as the checks below read them.
            repo.saveRecord(HealthRecord(petId = id, metric = MetricType.PULSE_BP, timestamp = at(0), value1 = 132.0, value2 = 145.0, value3 = 85.0))
        }
        compose.openMetric("Барсик", MetricType.PULSE_BP)
        compose.waitForText("132 уд/мин")

        // The pressure row comes first; its sheet shows the pulse stored apart.
        val pulseField = hasSetTextAction() and hasText("Пульс", substring = true)
        compose.onAllNodesWithContentDescription("Изменить").onFirst().performClick()
        compose.waitForText("Изменить запись")
        // The pulse field shows 132 even though the value was stored inside the pressure record.
        compose.onNode(pulseField and hasText("132")).assertExists()
        compose.onNode(hasSetTextAction() and hasText("Нижнее давление", substring = true)).performTextReplacement("95")
        compose.clickText("Сохранить")
        // Saving splits the record: the pressure record takes the new lower pressure, and a
        // separate PULSE record must now hold 132.
        compose.waitOrTell("pressure saved", { records(id, MetricType.PULSE_BP) }) { records(id, MetricType.PULSE_BP).single().value3 == 95.0 }
        assertEquals(listOf(132.0), records(id, MetricType.PULSE).map { it.value1 })

        // Cleared on purpose, the pulse goes.
        compose.onAllNodesWithContentDescription("Изменить").onFirst().performClick()
        compose.waitForText("Изменить запись")
        compose.onNode(pulseField).performTextReplacement("")
        compose.clickText("Сохранить")
        compose.waitOrTell("pulse removed", { records(id, MetricType.PULSE) }) { records(id, MetricType.PULSE).isEmpty() }
    }

    @Test
    fun j11_deleteThenUndoBringsTheRecordBackWithItsFile() {
        val id = seedPet("Барсик")
        val recordId = runBlocking {
            // A DOCUMENT record keeps its title in textValue and gets one attachment row for a
            // file under documents/.
            val rid = repo.saveRecord(HealthRecord(petId = id, metric = MetricType.DOCUMENT, timestamp = at(0), textValue = "Анализ крови"))
            repo.addAttachment(rid, id, StoredAttachment("documents/a.pdf", AttachmentKind.FILE, "application/pdf", "a.pdf", 10))
            rid
        }
        compose.openMetric("Барсик", MetricType.DOCUMENT)
        compose.waitForText("Анализ крови")

        // Delete hides the row and offers undo; undo must restore the attachment along with the
        // record.
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.waitForText("Запись удалена")
        compose.waitForNoText("Анализ крови")
        compose.clickText("Отменить")
        compose.waitForText("Анализ крови")
        // Attachments are read by the id saved before deletion, so undo must bring back that same
        // record id.
        compose.waitOrTell("file back") { runBlocking { repo.attachmentsFor(recordId) }.size == 1 }
    }

    @Test
    fun j12_rangeChipsAndPagingMoveTheWindow() {
        val id = seedPet("Барсик")
        weight(id, 5.0, daysAgo = 0)
        weight(id, 5.1, daysAgo = 10)
        // Days 0, 10 and 40: the 30-day window holds the first two, 7 days holds only today, and
        // one 30-day page back holds the 40-day-old one.
        weight(id, 5.2, daysAgo = 40)
        compose.openMetric("Барсик", MetricType.WEIGHT)

        // 30 days: today and ten days ago.
        compose.waitForText("5,10 кг")
        compose.waitForText("5,00 кг")
        compose.waitForNoText("5,20 кг")
        compose.clickText("7 дн.")
        compose.waitForNoText("5,10 кг")
        compose.waitForText("5,00 кг")
        compose.clickText("30 дн.")
        compose.onNodeWithContentDescription("Предыдущий период").performClick()
        compose.waitForText("5,20 кг")
        compose.waitForNoText("5,00 кг")
        compose.onNodeWithContentDescription("Следующий период").performClick()
        compose.waitForText("5,00 кг")
        // The year view shows the current year's number and still includes today's record.
        compose.clickText("Год")
        compose.waitForText(LocalDate.now().year.toString())
        compose.waitForText("5,00 кг")
    }

    @Test
    fun j12_lastIsTheLatestRecordOfTheLatestDay() {
        val id = seedPet("Барсик")
        weight(id, 4.1, daysAgo = 2)
        weight(id, 3.6, daysAgo = 1, time = LocalTime.of(8, 59))
        // Yesterday holds 3.6 at 08:59 and 3.8 at 19:59, so Last must be 3.8, not the earlier 3.6
        // or the older day's 4.1.
        weight(id, 3.8, daysAgo = 1, time = LocalTime.of(19, 59))
        compose.openMetric("Барсик", MetricType.WEIGHT)
        // 3,60 in the list confirms that the screen has loaded.
        compose.waitForText("3,60 кг")
        compose.clickText("7 дн.")
        // The stat's value stands under its label.
        compose.waitOrTell("last 3,80", { compose.screenTexts() }) {
            val label = compose.onNodeWithText("Последнее").fetchSemanticsNode().boundsInRoot
            // A node counts when its left edge equals the label's.
            compose.onAllNodesWithText("3,80").fetchSemanticsNodes().any { it.boundsInRoot.left == label.left }
        }
    }

    @Test
    fun j13_vomitQuickEntrySavesWithTwoTaps() {
        val id = seedPet("Барсик")
        compose.openMetric("Барсик", MetricType.VOMIT)
        compose.clickText("Шерсть")
        // The second choice saves at once, with no save button involved.
        compose.clickText("Срыгивание")
        compose.waitForText("Сохранено")
        compose.waitOrTell("vomit saved") { records(id, MetricType.VOMIT).isNotEmpty() }
        val record = records(id, MetricType.VOMIT).single()
        // Both choices are stored as codes in value1 and value2, and each is 1.0 for these two
        // taps.
        assertEquals(1.0, record.value1)
        assertEquals(1.0, record.value2)
    }

    @Test
    fun j14_moodFaceSetsTodayAndASecondTapReplacesIt() {
        val id = seedPet("Барсик")
        compose.openMetric("Барсик", MetricType.MOOD)
        // Invokes the OnClick semantics action directly instead of injecting a touch.
        compose.onNodeWithText("🙂").performSemanticsAction(SemanticsActions.OnClick)
        // Each tap replaces today's mood, so the list holds a single value: 4.0 after the first
        // face and 5.0 after the second.
        compose.waitOrTell("mood 4", { records(id, MetricType.MOOD) }) { records(id, MetricType.MOOD).map { it.value1 } == listOf(4.0) }
        compose.onNodeWithText("😃").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitOrTell("mood 5", { records(id, MetricType.MOOD) }) { records(id, MetricType.MOOD).map { it.value1 } == listOf(5.0) }
    }

    @Test
    fun j15_documentImportsAFileAndRemovesIt() {
        val id = seedPet("Барсик")
        // A content URI with no provider behind it; the shadow resolver serves 64 bytes of 1s for
        // it.
        val source = Uri.parse("content://com.example.docs/analysis.pdf")
        shadowOf(compose.activity.contentResolver).registerInputStream(source, ByteArrayInputStream(ByteArray(64) { 1 }))
        compose.openMetric("Барсик", MetricType.DOCUMENT)

        compose.clickText("Добавить")
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextInput("Анализ мочи")
        compose.clickText("Прикрепить файл")
        val shadowActivity = shadowOf(compose.activity)
        // The picker request is captured and answered by hand, with the URI in the result's data.
        val request = shadowActivity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(source))
        compose.waitForDescription("Убрать файл")
        compose.clickText("Сохранить")
        compose.waitForText("Анализ мочи")
        // single() also checks that exactly one record was created.
        val record = records(id, MetricType.DOCUMENT).single()
        compose.waitOrTell("file saved") { runBlocking { repo.attachmentsFor(record.id) }.size == 1 }

        compose.onNodeWithContentDescription("Изменить").performClick()
        compose.waitForDescription("Убрать файл")
        compose.onNodeWithContentDescription("Убрать файл").performClick()
        compose.waitOrTell("file hidden in the sheet") {
            compose.onAllNodesWithContentDescription("Убрать файл").fetchSemanticsNodes().isEmpty()
        }
        // Matching hasClickAction picks the button rather than other Сохранить text, and the click
        // goes through its semantics action.
        compose.onNode(hasText("Сохранить") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitOrTell("file removed", { runBlocking { repo.attachmentsFor(record.id) } to records(id, MetricType.DOCUMENT) }) {
            runBlocking { repo.attachmentsFor(record.id) }.isEmpty()
        }
    }

    @Test
    fun j16_breathCounterSavesARespiratoryRate() {
        val id = seedPet("Барсик")
        compose.openMetric("Барсик", MetricType.RESPIRATORY_RATE)
        compose.clickText("Посчитать дыхание")
        // First time: the instruction.
        compose.clickText("Всё понятно, начать")
        // The flag is already set by the time the instruction is dismissed.
        assertTrue(Graph.prefs.breathInstructionSeen)
        compose.clickText("Старт")
        compose.waitForText("касайтесь на каждом вдохе")
        // One tap each 2.222 s: 9 breaths in 20 s. The test clock stays put between taps, so
        // the pause that ends the count comes only after the last tap.
        compose.mainClock.autoAdvance = false
        // The sleep targets start plus i × 2222 ms of wall-clock time, so delays from slow taps do
        // not add up.
        val start = System.currentTimeMillis()
        repeat(10) { i ->
            Thread.sleep((start + i * 2_222L - System.currentTimeMillis()).coerceAtLeast(0))
            // The first tap hits the start prompt; later taps hit the counter text that replaces
            // it.
            compose.onNode(hasText(if (i == 0) "касайтесь на каждом вдохе" else "вдохов отмечено")).performClick()
            // One frame per tap lets the UI take the tap in while the paused test clock barely
            // moves.
            compose.mainClock.advanceTimeByFrame()
        }
        // Moves the test clock 13 s past the last tap, which the test expects to be enough for the
        // pause that ends the count.
        compose.mainClock.advanceTimeBy(13_000)
        compose.mainClock.autoAdvance = true
        compose.clickText("Сохранить в показатель")
        compose.waitOrTell("rate saved") { records(id, MetricType.RESPIRATORY_RATE).isNotEmpty() }
        val rate = records(id, MetricType.RESPIRATORY_RATE).single().value1!!
        // Ten taps span nine intervals of 2.222 s, about 20 s, so 9 breaths per 20 s gives 27 per
        // minute; the 26 to 28 range allows for timing jitter.
        assertTrue("rate $rate", rate in 26.0..28.0)
    }

    companion object {
        /**
         * Set before any test in the class starts the app.
         */
        @JvmStatic @BeforeClass fun local() = keepServerLocal()
    }
}
