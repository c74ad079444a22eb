/*
 * Runs a full account sync through the UI with two phones. SecondInstall fills the account with
 * Барсик and Мурка, while this phone's repository holds pets with the same names plus Рекс with a
 * stored photo. After an OWNER token is saved, the sync button raises a name-clash prompt: the
 * test merges Барсик, renames this phone's Мурка and waits for the report. It then checks the
 * local pet list, the merged pet's server identity, and what SecondInstall pulls, including the
 * photo bytes. Last, it checks that an edit pushed from SecondInstall comes down on a second sync.
 */
package com.zenranex.app.account

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.data.PhotoStore
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.start.waitFor
import com.zenranex.stubs.SecondInstall
import com.zenranex.stubs.StubRule
import com.zenranex.stubs.StubServer
import com.zenranex.stubs.SyncData
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.zalravik.protocol.PetSync
import ru.zalravik.protocol.SyncBundle
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species

/** J29: sync from the account screen, with name clashes, photos and a second install. */
@RunWith(AndroidJUnit4::class)
class SyncJobTest {
    @get:Rule val stub = StubRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun syncResolvesNameClashesAndReachesTheSecondInstall() {
        val second = SecondInstall(stub.server)
        // The account already has two pets, entered on the other phone.
        val old = Instant.now().minusSeconds(86_400).toString()
        second.push(SyncBundle(pets = listOf(
            PetSync(uuid = "srv-barsik", name = "Барсик", species = "CAT", breed = "Сиамский", sex = "MALE", createdAt = old, updatedAt = old),
            PetSync(uuid = "srv-murka", name = "Мурка", species = "CAT", sex = "FEMALE", createdAt = old, updatedAt = old),
        )))
        // This phone has pets of the same names (Барсик with two records) and another with a photo.
        val repo = Graph.repository
        val now = System.currentTimeMillis()
        // The photo is 64 bytes, 0 to 63. Its returned hash is later compared with the SHA-256 of
        // the bytes SecondInstall downloads.
        val photo = PhotoStore.store(app, ByteArray(64) { it.toByte() })
        // runBlocking returns Барсик's id through also. The other pets are created inside the same
        // block, but that does not change the value returned.
        val barsik = runBlocking {
            repo.createPet(Pet(name = "Барсик", species = Species.CAT)).also { id ->
                repo.saveRecord(HealthRecord(petId = id, metric = MetricType.WEIGHT, timestamp = now - 60_000, value1 = 4.2))
                // The two weights, 4.2 and 4.3, are a minute apart (now - 60_000 and now); both
                // must reach the server under the merged pet.
                repo.saveRecord(HealthRecord(petId = id, metric = MetricType.WEIGHT, timestamp = now, value1 = 4.3))
                repo.createPet(Pet(name = "Мурка", species = Species.CAT))
                repo.createPet(Pet(name = "Рекс", photoHash = photo))
            }
        }
        // A token issued by the stub for OWNER signs this phone in without the browser flow.
        Graph.tokens.save(stub.server.issueToken(StubServer.OWNER), StubServer.OWNER)

        withMainActivity {
            compose.openAccount()
            compose.onNodeWithText("Синхронизировать сейчас").performScrollTo().performClick()
            compose.waitForText("Одинаковая кличка")
            // Барсик is the same pet.
            compose.onNode(hasText("Да, это он") and hasAnySibling(hasText("«Барсик»", substring = true))).performScrollTo().performClick()
            // This phone's Мурка is another cat: renamed.
            compose.onNode(hasText("Нет, разные") and hasAnySibling(hasText("«Мурка»", substring = true))).performScrollTo().performClick()
            // The rename field's text is replaced with the new name before Переименовать is
            // pressed.
            compose.onNodeWithText("Новая кличка").performScrollTo().performTextReplacement("Мурка младшая")
            compose.onNodeWithText("Переименовать").performScrollTo().performClick()
            // The sync is over once any node with "Получено:" appears, within 30 s.
            compose.waitFor("the sync report", 30_000) {
                compose.onAllNodesWithText("Получено:", substring = true).fetchSemanticsNodes().isNotEmpty()
            }

            // Sorted names: the merge left one Барсик, and the rename kept both Мурка pets, the
            // account's and this phone's renamed one.
            assertEquals(listOf("Барсик", "Мурка", "Мурка младшая", "Рекс"), runBlocking { repo.allPets() }.map { it.name }.sorted())
            // The merged pet took the account's details and keeps this phone's records.
            val merged = runBlocking { repo.getPet(barsik) }!!
            // Pairing the values checks both at once: the merged pet now has the server's uuid and
            // the server's breed, which this phone never had.
            assertEquals("srv-barsik" to "Сиамский", merged.sync.uuid to merged.breed)

            // The other phone's sync sees the records and the photo.
            val seen = second.pull().changes
            // The filter uses the server uuid "srv-barsik", so finding 4.2 and 4.3 here shows the
            // local records were moved to the account's pet.
            val records = seen.records.filter { it.petUuid == "srv-barsik" }
            assertEquals(listOf(4.2, 4.3), records.mapNotNull { it.value1 }.sorted())
            val rex = seen.pets.single { it.name == "Рекс" }
            assertEquals(photo, rex.photoHash)
            // Hashing the bytes SecondInstall downloads for Рекс must give the stored hash, so the
            // uploaded photo matches the local file.
            assertEquals(photo, SyncData.sha256(second.photo(rex.uuid)))

            // A record edited on the other phone comes down at the next sync.
            val edited = records.first().copy(value1 = 4.5, updatedAt = Instant.now().plusSeconds(60).toString())
            second.push(SyncBundle(records = listOf(edited)))
            compose.onNodeWithText("Синхронизировать сейчас").performScrollTo().performClick()
            val today = LocalDate.now()
            compose.waitUntil(20_000) {
                compose.waitForIdle()
                // The range runs from yesterday to today, so it covers records stamped now and a
                // minute earlier even if midnight falls between them.
                runBlocking { repo.recordsInRange(barsik, today.minusDays(1), today) }
                    .any { it.sync.uuid == edited.uuid && it.value1 == 4.5 }
            }
        }
        second.close()
    }
}
