/*
 * Covers the pet list from app start. With no pets it shows the empty hint; after two pets are
 * added through the UI it shows one tile for each, and a tile opens only that pet's dashboard. The
 * second test seeds a cat with a vaccination and a dog without one straight into the repository.
 * It then expects exactly the cat's tile to carry the attention mark.
 */
package com.zenranex.app.pets

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.Treatment
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zalravik.shared.Species
import ru.zalravik.shared.TreatmentType

/** J3: the pet list, from the start of the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PetListJobTest {
    companion object {
        @BeforeClass @JvmStatic fun local() = keepServerLocalForPets()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun j3_emptyHintThenTilesOfAddedPetsOpenTheirDashboards() {
        compose.waitForText("Добавьте первого питомца", substring = true)

        compose.addPet("Барсик")
        // addPet leaves the app on the new pet's dashboard; back returns to the list.
        compose.back()
        compose.addPet("Мурка")
        compose.back()

        compose.waitForText("Выберите питомца")
        assertEquals(0, compose.count("Добавьте первого питомца", substring = true))
        assertEquals(1, compose.count("Барсик"))
        assertEquals(1, compose.count("Мурка"))

        compose.onNodeWithText("Мурка").performClick()
        compose.waitForDescription("Меню")
        // The other pet's name is not shown, so only the chosen pet's dashboard is on screen.
        assertEquals(0, compose.count("Барсик"))
    }

    @Test
    fun j3_petWithADueVaccinationIsFlagged() {
        runBlocking {
            val repo = Graph.repository
            val cat = repo.createPet(Pet(name = "Мурка", species = Species.CAT))
            repo.createPet(Pet(name = "Бим", species = Species.DOG))
            // Vaccinated a year ago less ten days: re-vaccination is due in ten days.
            repo.saveTreatment(
                Treatment(petId = cat, type = TreatmentType.VACCINATION, date = LocalDate.now().plusDays(10).minusWeeks(52), product = "Нобивак"),
            )
        }
        // Waiting for the pet with no treatment first makes sure the list shows both seeded pets
        // before the flags are counted.
        compose.waitForText("Бим")
        compose.waitForDescription("Требует внимания")
        compose.onNode(hasText("Мурка") and hasContentDescription("Требует внимания")).assertExists()
        assertEquals(1, compose.onAllNodesWithContentDescription("Требует внимания").fetchSemanticsNodes().size)
    }
}
