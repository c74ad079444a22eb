/*
 * Exercises PetRepository over a real Room database that setUp builds and hands to Graph. The test
 * can therefore also reach the DAOs under the repository. Each test starts with one stored pet.
 * Records are stamped with the current time, so the today-to-today range in stored() finds them.
 * The tests cover three things: how a combined pulse-and-pressure record is split on save, how
 * delete and restore handle attachments and the sync flag, and the start-up pass that splits such
 * records written earlier.
 */
package com.zenranex.app.data

import androidx.test.core.app.ApplicationProvider
import com.zenranex.app.Graph
import com.zenranex.app.data.db.AppDatabase
import com.zenranex.app.data.entity.AttachmentKind
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.repo.PetRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zalravik.shared.MetricType

/** The data layer through [PetRepository] as [Graph] builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PetRepositoryTest {
    /**
     * The same instance Graph uses, kept here to reach DAOs directly and bypass the repository.
     */
    private lateinit var db: AppDatabase
    private lateinit var repo: PetRepository
    /**
     * Set in setUp; record() stamps every built record with it.
     */
    private var petId = 0L
    private val today = LocalDate.now()

    @Before
    fun setUp() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        db = AppDatabase.build(context)
        // Passing db in makes the repository and the test share one database.
        Graph.init(context, db)
        repo = Graph.repository
        petId = repo.createPet(Pet(name = "Бим"))
    }

    private fun record(metric: MetricType, v1: Double? = null, v2: Double? = null, v3: Double? = null) =
        HealthRecord(petId = petId, metric = metric, timestamp = System.currentTimeMillis(), value1 = v1, value2 = v2, value3 = v3)

    /**
     * All records of the pet between today and today, so every record() built during the test is
     * included.
     */
    private suspend fun stored() = repo.recordsInRange(petId, today, today)

    @Test
    fun recordsSaveAndReadBackPerKindOfSplit() = runBlocking {
        // No moved field: the record as it is.
        val weight = repo.saveRecord(record(MetricType.WEIGHT, 12.5))
        assertEquals(12.5, repo.getRecord(weight)!!.value1!!, 0.0)
        // Own values and a moved one: pressure stays, the pulse becomes a PULSE record.
        val both = repo.saveRecord(record(MetricType.PULSE_BP, 90.0, 120.0, 80.0))
        val parent = repo.getRecord(both)!!
        assertNull(parent.value1)
        assertEquals(120.0, parent.value2!!, 0.0)
        // Only the moved value: no parent, just the part.
        assertEquals(0L, repo.saveRecord(record(MetricType.PULSE_BP, 70.0)))
        // Two PULSE records exist: 90 from the combined save and 70 from the pulse-only save. They
        // are sorted because the read order is not asserted.
        val pulses = stored().filter { it.metric == MetricType.PULSE }.mapNotNull { it.value1 }.sorted()
        assertEquals(listOf(70.0, 90.0), pulses)
        // The count of 2 is the weight plus the combined parent; the pulse-only save left no
        // PULSE_BP row.
        assertEquals(2, stored().count { it.metric == MetricType.PULSE_BP || it.metric == MetricType.WEIGHT })
    }

    @Test
    fun deleteAndUndoBringBackTheAttachments() = runBlocking {
        val id = repo.saveRecord(record(MetricType.WEIGHT, 10.0))
        repo.addAttachment(id, petId, StoredAttachment("documents/a.pdf", AttachmentKind.FILE, "application/pdf", "a.pdf", 3))
        val saved = repo.getRecord(id)!!
        // As if pushed: the delete must flag it again.
        db.recordDao().update(saved.copy(sync = saved.sync.synced("2025-01-01T00:00:00Z")))

        repo.deleteRecord(saved)
        assertTrue(stored().isEmpty())
        assertTrue(repo.attachmentsFor(id).isEmpty())
        // The deleted record is listed for upload again with isDeleted set, although it had been
        // marked as synced.
        assertTrue(db.recordDao().pendingUpload().any { it.id == id && it.sync.isDeleted })

        // Restoring the copy read before the delete brings back the same id and the attachment.
        repo.restoreRecord(saved)
        assertEquals(listOf(id), stored().map { it.id })
        assertEquals(listOf("documents/a.pdf"), repo.attachmentsFor(id).map { it.uri })
    }

    @Test
    fun startUpPulseSplitKeepsPressureOnlyRecords() = runBlocking {
        val dao = db.recordDao()
        // dao.insert skips the repository's split on save, which leaves combined rows as they were
        // written earlier.
        val pressure = dao.insert(record(MetricType.PULSE_BP, v2 = 120.0, v3 = 80.0))
        val legacy = dao.insert(record(MetricType.PULSE_BP, 88.0, 130.0, 85.0))
        val empty = dao.insert(record(MetricType.PULSE_BP))

        // The count of 2 covers the row with a pulse, which is split, and the empty row, which is
        // marked deleted. The pressure-only row is left alone.
        assertEquals(2, repo.splitLegacyPulse())
        assertNull(repo.getRecord(pressure)!!.sync.deletedAt)
        assertNull(repo.getRecord(legacy)!!.value1)
        assertNotNull(repo.getRecord(empty)!!.sync.deletedAt)
        // The 88 taken from the combined row now lives in a PULSE record of its own.
        assertEquals(listOf(88.0), stored().filter { it.metric == MetricType.PULSE }.map { it.value1 })
        // Nothing left to do on the next start.
        assertEquals(0, repo.splitLegacyPulse())
    }
}
