/*
 * Tests the sync engine as Graph builds it, with no UI. Before each test a fresh database goes to
 * Graph.init, an OWNER token from the stub signs the phone in, and a SecondInstall acts as the
 * other phone. sync() runs Graph.sync and fails unless the outcome is SyncOutcome.Ok. weight saves
 * a weight record stamped now, and uuidOf reads a record's sync uuid. The tests cover rows and
 * deletions going up and server rows coming down, the later edit winning on either side, and Apply
 * receiving the same server version twice.
 */
package com.zenranex.app.account

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.data.db.AppDatabase
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.repo.PetRepository
import com.zenranex.app.data.sync.Apply
import com.zenranex.app.data.sync.SyncOutcome
import com.zenranex.stubs.SecondInstall
import com.zenranex.stubs.StubRule
import com.zenranex.stubs.StubServer
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.zalravik.protocol.RecordSync
import ru.zalravik.protocol.SyncBundle
import ru.zalravik.shared.MetricType

/** The sync engine as Graph builds it, against the stub server and a second install. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class SyncRulesTest {
    @get:Rule val stub = StubRule()
    private lateinit var db: AppDatabase
    private lateinit var repo: PetRepository
    private lateinit var second: SecondInstall
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        db = AppDatabase.build(app)
        // The same db is kept here and handed to Graph.init, so the DAO checks in the tests read
        // the database that the repository and sync write.
        Graph.init(app, db)
        repo = Graph.repository
        Graph.tokens.save(stub.server.issueToken(StubServer.OWNER), StubServer.OWNER)
        second = SecondInstall(stub.server)
    }

    @After
    fun tearDown() = second.close()

    /**
     * The outcome is the assertion's message, so a failed sync shows what it returned.
     */
    private suspend fun sync() = Graph.sync.sync().also { assertTrue("$it", it is SyncOutcome.Ok) }

    /**
     * Records are stamped with the current time, so the today-to-today ranges in the tests include
     * them.
     */
    private suspend fun weight(petId: Long, value: Double) =
        repo.saveRecord(HealthRecord(petId = petId, metric = MetricType.WEIGHT, timestamp = System.currentTimeMillis(), value1 = value))

    private suspend fun uuidOf(recordId: Long) = repo.getRecord(recordId)!!.sync.uuid

    @Test
    fun pushedRowsTurnCleanDeletionsGoUpAndServerRowsComeDown() = runBlocking {
        val pet = repo.createPet(Pet(name = "Бим"))
        weight(pet, 10.0)
        val gone = weight(pet, 11.0)
        sync()
        // Both pending lists being empty means every pushed pet and record was marked clean.
        assertTrue(db.petDao().pendingUpload().isEmpty() && db.recordDao().pendingUpload().isEmpty())
        assertEquals(listOf(10.0, 11.0), second.pull().changes.records.mapNotNull { it.value1 }.sorted())

        repo.deleteRecord(repo.getRecord(gone)!!)
        sync()
        // A deletion goes up as a tombstone: the record is still on the server, with deletedAt
        // set.
        assertNotNull(second.pull().changes.records.single { it.uuid == uuidOf(gone) }.deletedAt)

        val at = Instant.now().toString()
        val petUuid = repo.getPet(pet)!!.sync.uuid
        // The record refers to Бим's sync uuid, so it lands on that pet when it comes down.
        second.push(SyncBundle(records = listOf(RecordSync(uuid = "from-second", petUuid = petUuid, metric = MetricType.WEIGHT.key, measuredAt = at, value1 = 12.0, updatedAt = at))))
        sync()
        // 11.0 was deleted, and 12.0 came from the other phone, leaving 10.0 and 12.0.
        assertEquals(listOf(10.0, 12.0), repo.recordsInRange(pet, today, today).mapNotNull { it.value1 }.sorted())
    }

    @Test
    fun theLaterEditWinsOnWhicheverSide() = runBlocking {
        val pet = repo.createPet(Pet(name = "Бим"))
        val a = weight(pet, 1.0)
        val b = weight(pet, 1.0)
        sync()
        val wire = second.pull().changes.records.associateBy { it.uuid }
        val ra = wire.getValue(uuidOf(a))
        // The other phone edits both: a just after it was synced, b an hour ahead of this phone.
        second.push(SyncBundle(records = listOf(
            ra.copy(value1 = 2.0, updatedAt = Instant.parse(ra.updatedAt).plusMillis(1).toString()),
            wire.getValue(uuidOf(b)).copy(value1 = 5.0, updatedAt = Instant.now().plusSeconds(3600).toString()),
        )))
        // The 5 ms sleep stamps the local edits after a's server version, which is only 1 ms later
        // than its synced time. So local a (3.0) is newer than server a (2.0), while server b, an
        // hour ahead, beats local b (4.0).
        Thread.sleep(5)
        // Then this phone edits both, offline.
        repo.saveRecord(repo.getRecord(a)!!.copy(value1 = 3.0))
        repo.saveRecord(repo.getRecord(b)!!.copy(value1 = 4.0))
        sync()

        // a: this phone's edit is the later one, so it stays and goes up; b: the server's wins.
        assertEquals(3.0 to 5.0, repo.getRecord(a)!!.value1 to repo.getRecord(b)!!.value1)
        // Clearing since lets the pull return all records, including b, which the other phone
        // itself pushed and has not changed since.
        second.since = null
        val server = second.pull().changes.records.associateBy { it.uuid }
        assertEquals(3.0 to 5.0, server.getValue(uuidOf(a)).value1 to server.getValue(uuidOf(b)).value1)
        // Nothing is left pending: a's local edit went up, and b took the server's value.
        assertTrue(db.recordDao().pendingUpload().isEmpty())
    }

    @Test
    fun aKeptLocalEditStaysNewerWhenTheSameServerVersionComesAgain() = runBlocking {
        val pet = repo.createPet(Pet(name = "Бим"))
        val a = weight(pet, 1.0)
        sync()
        // This copy keeps the server's updatedAt from the last sync, so it is older than the edit
        // saved below.
        val older = second.pull().changes.records.single { it.uuid == uuidOf(a) }.copy(value1 = 2.0)
        Thread.sleep(5)
        repo.saveRecord(repo.getRecord(a)!!.copy(value1 = 3.0))
        // A full pull hands the same server version in twice; the later local edit stays both times.
        repeat(2) { Apply(db).run(SyncBundle(records = listOf(older))) }
        assertEquals(3.0, repo.getRecord(a)!!.value1)
    }
}
