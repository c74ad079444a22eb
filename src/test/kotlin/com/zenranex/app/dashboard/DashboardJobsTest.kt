/*
 * Drives the dashboard jobs end to end in the running MainActivity under Robolectric. Each test
 * first stores its data straight through Graph.repository with blocking calls, so the dashboard
 * finds the data when it first loads. It then works the Compose tree as a user would. The helpers
 * poll the semantics tree for a text or content description for up to 30 seconds instead of
 * asserting once, because screens load their data asynchronously. openPet is the shared way in: it
 * taps the pet's tile on the list and takes the "Меню" icon as the sign that the dashboard is up.
 * Some steps also read the stored pet back, so the screen and the database are checked together.
 */
package com.zenranex.app.dashboard

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.Treatment
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import ru.zalravik.shared.IntervalKind
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species
import ru.zalravik.shared.TreatmentType

/** Jobs J6–J9 from the pet list, as a user goes: the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so every tile and card of the dashboard is laid out.
@Config(qualifiers = "w400dp-h3000dp")
class DashboardJobsTest {
    /**
     * Launches MainActivity before each test, so the pet list is already showing when a test body
     * starts seeding.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads whatever repository Graph holds at that moment rather than one
     * fixed when the class is built.
     */
    private val repo get() = Graph.repository

    /**
     * Returns the id that createPet gives back, which tests pass to stored() and put on records.
     * deleteRequestedAt lets a test seed a pet that is already marked for deletion at a chosen
     * time.
     */
    private fun seedPet(name: String, species: Species = Species.DOG, deleteRequestedAt: Long? = null) =
        runBlocking { repo.createPet(Pet(name = name, species = species, deleteRequestedAt = deleteRequestedAt)) }

    /**
     * May be null, which is why callers use ?. on the result.
     */
    private fun stored(id: Long) = runBlocking { repo.getPet(id) }

    /**
     * Only counts nodes and never asserts, so it can sit inside a polling condition. With
     * substring true, a node whose text merely contains the string also counts.
     */
    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /**
     * Fails the test if no node shows the text within 30 s.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { count(text, substring) > 0 }

    /**
     * The inverse of waitFor: waits until no node shows the text.
     */
    private fun waitGone(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { count(text, substring) == 0 }

    /**
     * Same polling for content descriptions, which icons carry in place of text.
     */
    private fun waitForDescription(description: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    /** From the pet list: tap the pet's tile and wait for its dashboard. */
    private fun openPet(name: String) {
        waitFor(name)
        // Takes the first match, since the name can appear in more than one node.
        compose.onAllNodesWithText(name).onFirst().performClick()
        // The menu icon only appears on the dashboard, so waiting for it marks the screen as open.
        waitForDescription("Меню")
    }

    @Test
    fun j6_deletionRequestShowsCountdownCancelRemovesItAndExpiredIsFinalisedAtStart() {
        val id = seedPet("Бим")
        openPet("Бим")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Профиль питомца").performClick()
        waitForDescription("Удалить профиль")
        compose.onNodeWithContentDescription("Удалить профиль").performClick()
        // The request is stored, then the app goes back to the pet list (until then the edit
        // screen, titled "Питомец", shows the name too).
        compose.waitUntil(30_000) { compose.waitForIdle(); count("Питомец") == 0 && stored(id)?.deleteRequestedAt != null }

        openPet("Бим")
        waitFor("Удалится через 24 часа")
        compose.onNodeWithText("Отменить").performClick()
        // waitForIdle inside the condition lets the cancel's write and recomposition settle before
        // each check. Both the countdown text and the stored field must clear.
        compose.waitUntil(30_000) { compose.waitForIdle(); count("Удалится через 24 часа") == 0 && stored(id)?.deleteRequestedAt == null }

        // A request older than 24 h goes with the finaliser the app's start runs
        // (ZenraNexApp.onCreate); the cancelled one stays.
        seedPet("Старик", deleteRequestedAt = System.currentTimeMillis() - 25 * 3_600_000L)
        // The app started before this pet was seeded, so the test calls the finaliser itself.
        runBlocking { repo.finalizeExpiredDeletions() }
        // 25 hours is past the 24-hour limit, so "Старик" is removed. "Бим" stays because its
        // request was set back to null.
        assertEquals(listOf("Бим"), runBlocking { repo.observePets().first().map { it.name } })
    }

    @Test
    fun j7_tilesFeedAndPinningInTheDrawer() {
        val id = seedPet("Бим")
        val now = System.currentTimeMillis()
        runBlocking {
            // 12.5 is expected to show as "12,50", with a comma and two decimals, as the waits
            // below check.
            repo.saveRecord(HealthRecord(petId = id, metric = MetricType.WEIGHT, timestamp = now, value1 = 12.5))
            repo.saveRecord(HealthRecord(petId = id, metric = MetricType.WATER, timestamp = now, value1 = 250.0))
            repo.saveRecord(HealthRecord(petId = id, metric = MetricType.STOOL, timestamp = now, value1 = 1.0))
            repo.saveTreatment(Treatment(petId = id, type = TreatmentType.VACCINATION, date = LocalDate.now(), product = "Нобивак DHPPi", dose = "1 мл"))
            repo.saveTreatment(Treatment(petId = id, type = TreatmentType.ANTIPARASITIC_EXTERNAL, date = LocalDate.now(), product = "Бравекто"))
            repo.saveTreatment(Treatment(petId = id, type = TreatmentType.ANTIPARASITIC_INTERNAL, date = LocalDate.now(), product = ""))
        }
        openPet("Бим")
        // Tiles of the pinned metrics with their latest values, the weight in the top bar too.
        waitFor("12,50")
        waitFor("250")
        // Matched as a substring, so a node that holds more than the weight, such as the top bar,
        // still counts.
        waitFor("12,50 кг", substring = true)
        // The feed of the latest records.
        waitFor("12,50 кг")
        waitFor("250 мл")
        // Treatments show the parts they have, or "отметка" with none.
        waitFor("Нобивак DHPPi, 1 мл")
        waitFor("Бравекто")
        waitFor("отметка")

        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithContentDescription("Открепить: Вес").performClick()
        // Only the tile's node matches exactly, since the feed and the top bar read "12,50 кг". So
        // the node disappearing means the tile is gone.
        waitGone("12,50")
        // The drawer is still open after unpinning, so the pin button is tapped without reopening
        // the menu.
        compose.onNodeWithContentDescription("Закрепить: Вес").performClick()
        waitFor("12,50")
    }

    @Test
    fun j8_reminderCardHidesToAlertsPanelAndComesBack() {
        val id = seedPet("Мурка", Species.CAT)
        val today = LocalDate.now()
        // 52 weeks is 364 days, so the vaccination is dated 354 days before today.
        runBlocking {
            // Vaccinated a year ago, so the next one is due in 10 days.
            repo.saveTreatment(Treatment(petId = id, type = TreatmentType.VACCINATION, date = today.plusDays(10).minusWeeks(52), product = "Нобивак"))
            // A fresh antiparasitic treatment: no pre-vaccination reminder.
            repo.saveTreatment(Treatment(petId = id, type = TreatmentType.ANTIPARASITIC_INTERNAL, date = today, product = "Мильбемакс", intervalKind = IntervalKind.MONTHLY))
        }
        openPet("Мурка")
        waitFor("Скоро вакцинация")
        compose.onNodeWithContentDescription("Свернуть").performClick()
        waitGone("Скоро вакцинация")

        // The content description carries the number of hidden alerts, 1 here.
        compose.onNodeWithContentDescription("Свёрнутые предупреждения: 1").performClick()
        waitFor("Скоро вакцинация")
        compose.onNodeWithText("Вернуть").performClick()
        waitGone("Вернуть")
        waitFor("Скоро вакцинация")
        // Once the card is back, no collapsed-alerts entry with a count of 1 remains.
        assertTrue(compose.onAllNodesWithContentDescription("Свёрнутые предупреждения: 1").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun j9_alarmWarningListsWhatIsMissingAndNextDoseOpensDoses() {
        // Makes Robolectric's AlarmManager report exact alarms as not allowed, and it is set
        // before the pet is opened.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val id = seedPet("Рекс")
        runBlocking {
            // A medication starting today gives the dashboard a dose to show under the name
            // "Энап".
            repo.saveMedication(Medication(petId = id, name = "Энап", slots = "ANYTIME", startDate = LocalDate.now()))
        }
        openPet("Рекс")
        waitFor("Напоминания могут не сработать")
        compose.onNodeWithText("Исправить").performClick()
        waitFor("Для звука в нужное время нужны разрешения")
        waitFor("Точные будильники")
        compose.onNodeWithText("Понятно").performClick()
        waitGone("Для звука в нужное время нужны разрешения")

        waitFor("Энап", substring = true)
        // Substring match with onFirst, because the medication's name sits inside a longer label
        // and may appear more than once.
        compose.onAllNodesWithText("Энап", substring = true).onFirst().performClick()
        waitFor("Приём лекарств")
    }
}
