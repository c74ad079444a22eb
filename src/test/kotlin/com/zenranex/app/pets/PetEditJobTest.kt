/*
 * Walks through adding and editing a pet in the UI, then checks the stored Pet through
 * Graph.repository after each save. The first test needs an empty database: pets().single() fails
 * if any other pet exists. The second seeds a pet this user does not own. It checks that the pet's
 * profile shows who shared it and offers no save.
 */
package com.zenranex.app.pets

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.start.waitFor
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zalravik.shared.Species

/** J4: add a pet and edit it, from the start of the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PetEditJobTest {
    companion object {
        /**
         * Runs once before the class, ahead of every activity the rule launches.
         */
        @BeforeClass @JvmStatic fun local() = keepServerLocalForPets()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the current list once, blocking the test thread until the flow's first value.
     */
    private fun pets() = runBlocking { Graph.repository.observePets().first() }

    @Test
    fun j4_blankNameCannotBeSavedThenBarsikIsSavedAndRenamed() {
        compose.onNodeWithContentDescription("Добавить питомца").performClick()
        compose.waitForText("Новый питомец")
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()
        compose.onNodeWithText("Кличка").performTextInput("   ")
        // Whitespace alone still counts as blank, so the button stays disabled.
        compose.onNodeWithText("Сохранить").assertIsNotEnabled()

        // Clears the three spaces first; otherwise the name would be stored with them in front.
        compose.onNodeWithText("Кличка").performTextClearance()
        compose.onNodeWithText("Кличка").performTextInput("Барсик")
        compose.onNodeWithText("Вид").performClick()
        compose.onNodeWithText("Кошка").performClick()
        // The calendar opens on this month; its first day is picked.
        val firstOfMonth = LocalDate.now().withDayOfMonth(1)
        compose.onNodeWithText("Дата рождения").performClick()
        // The day-one cell is the clickable node whose text contains " 1, ".
        compose.onNode(hasText(" 1, ", substring = true) and hasClickAction()).performClick()
        compose.onNodeWithText("ОК").performClick()
        // The field shows the chosen date as dd.MM.yyyy, so this wait also proves the picker
        // closed with that date.
        compose.waitForText(firstOfMonth.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
        compose.onNodeWithText("Заметка").performTextInput("Любит рыбу")
        compose.onNodeWithText("Сохранить").assertIsEnabled().performClick()

        // Saving a new pet opens its dashboard.
        compose.waitForDescription("Меню")
        compose.waitForText("Барсик")
        // single() also proves that saving stored exactly one pet, not two.
        val saved = pets().single()
        assertEquals("Барсик", saved.name)
        assertEquals(Species.CAT, saved.species)
        assertEquals(firstOfMonth, saved.birthDate)
        assertEquals("Любит рыбу", saved.note)

        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Профиль питомца").performClick()
        compose.waitForText("Сохранить изменения")
        compose.onNodeWithText("Кличка").performTextClearance()
        compose.onNodeWithText("Кличка").performTextInput("Барс")
        compose.onNodeWithText("Сохранить изменения").performClick()

        // The edit is saved asynchronously, so the repository is polled until the only stored name
        // is the new one.
        compose.waitFor("the new name stored", 30_000) { pets().map { it.name } == listOf("Барс") }
        compose.waitForText("Барс")
        // Renaming leaves the species picked at creation untouched.
        assertEquals(Species.CAT, pets().single().species)
    }

    @Test
    fun j4_aSharedPetsProfileIsReadOnly() {
        // Seeded straight into the repository, not through the UI, with owner = false and a
        // sharedBy value.
        runBlocking { Graph.repository.createPet(Pet(name = "Рыжик", owner = false, sharedBy = "anna@example.com")) }
        compose.openProfile("Рыжик")
        compose.waitForText("Профиль принадлежит anna@example.com", substring = true)
        // No node carries the save-changes text, so the shared profile offers no way to save.
        assertEquals(0, compose.count("Сохранить изменения"))
    }
}
