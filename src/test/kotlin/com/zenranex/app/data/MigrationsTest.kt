/*
 * Builds a version-1 database by hand with plain SQLite and writes one row into most tables. Graph
 * then opens it, so Room runs every migration to the current schema before anything is read back.
 * The reads go through the repository and check where each old value ends up. The record's
 * attachmentUri column becomes an attachment, the medication's times become dose slots, and its
 * dosage text lands in the note. The widget rows come back ordered by their position column.
 */
package com.zenranex.app.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.zenranex.app.Graph
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.MetricType

/** A version-1 database opens through Migrations 1 -> 11 and Room's schema check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MigrationsTest {

    @Test
    fun version1DatabaseOpensThroughAllMigrations() = runBlocking {
        // With the plain Application configured, the explicit Graph.init below is what opens the
        // database, after the file has been written.
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val at = System.currentTimeMillis()
        // The databases folder may not exist yet on a fresh context, so it is created before
        // SQLite opens the file. Graph must open this same file, or the reads below would find
        // nothing.
        val file = context.getDatabasePath("zenranex.db").apply { parentFile!!.mkdirs() }
        // use closes this connection before Room opens the file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                """CREATE TABLE pets (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL,
                    species TEXT NOT NULL, breed TEXT, sex TEXT NOT NULL, birthDate TEXT, photoUri TEXT,
                    note TEXT, createdAt INTEGER NOT NULL)""",
                """CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, petId INTEGER NOT NULL,
                    metric TEXT NOT NULL, timestamp INTEGER NOT NULL, value1 REAL, value2 REAL, value3 REAL,
                    textValue TEXT, note TEXT, attachmentUri TEXT,
                    FOREIGN KEY(petId) REFERENCES pets(id) ON UPDATE NO ACTION ON DELETE CASCADE)""",
                "CREATE INDEX index_records_petId_metric_timestamp ON records (petId, metric, timestamp)",
                """CREATE TABLE treatments (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, petId INTEGER NOT NULL,
                    type TEXT NOT NULL, date TEXT NOT NULL, product TEXT NOT NULL, dose TEXT,
                    intervalKind TEXT NOT NULL, intervalWeeks INTEGER, note TEXT,
                    FOREIGN KEY(petId) REFERENCES pets(id) ON UPDATE NO ACTION ON DELETE CASCADE)""",
                "CREATE INDEX index_treatments_petId ON treatments (petId)",
                """CREATE TABLE medications (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, petId INTEGER NOT NULL,
                    name TEXT NOT NULL, dosage TEXT, timesOfDay TEXT, startDate TEXT NOT NULL, endDate TEXT, note TEXT,
                    FOREIGN KEY(petId) REFERENCES pets(id) ON UPDATE NO ACTION ON DELETE CASCADE)""",
                "CREATE INDEX index_medications_petId ON medications (petId)",
                """CREATE TABLE med_intakes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    medicationId INTEGER NOT NULL, petId INTEGER NOT NULL, dueAt INTEGER NOT NULL, takenAt INTEGER,
                    FOREIGN KEY(medicationId) REFERENCES medications(id) ON UPDATE NO ACTION ON DELETE CASCADE)""",
                "CREATE INDEX index_med_intakes_medicationId ON med_intakes (medicationId)",
                "CREATE INDEX index_med_intakes_petId ON med_intakes (petId)",
                "CREATE TABLE dashboard_widgets (petId INTEGER NOT NULL, metric TEXT NOT NULL, position INTEGER NOT NULL)",
                "INSERT INTO pets VALUES (1, 'Бим', 'DOG', NULL, 'MALE', NULL, NULL, NULL, $at)",
                "INSERT INTO records VALUES (1, 1, 'weight', $at, 12.0, NULL, NULL, NULL, NULL, 'documents/scan.pdf')",
                "INSERT INTO medications VALUES (1, 1, 'Капли', '2 капли', '08:00,20:00', '${LocalDate.now()}', NULL, NULL)",
                "INSERT INTO med_intakes VALUES (1, 1, 1, $at, $at)",
                "INSERT INTO dashboard_widgets VALUES (1, 'pulse', 1), (1, 'weight', 0)",
            ).forEach(db::execSQL)
            // Sets the file's user_version, which Room compares with its current version to choose
            // the migrations, starting from 1.
            db.version = 1
        }

        Graph.init(context)
        val repo = Graph.repository
        assertEquals("Бим", repo.getPet(1)!!.name)
        assertEquals(12.0, repo.getRecord(1)!!.value1!!, 0.0)
        // The old attachmentUri value 'documents/scan.pdf' now comes back as the one attachment of
        // record 1.
        assertEquals(listOf("documents/scan.pdf"), repo.attachmentsFor(1).map { it.uri })
        val med = repo.medicationsFor(1).single()
        // The old times '08:00,20:00' map to the morning and evening slots in that order.
        assertEquals(listOf(DoseSlot.MORNING, DoseSlot.EVENING), med.slotList)
        // The dosage "2 капли" is kept as part of the note.
        assertTrue(med.note!!.contains("2 капли"))
        // The intake row still points at the migrated medication's id.
        assertEquals(1, repo.intakesFor(med.id).size)
        // The old lowercase metric names map to the enum values. Rows are ordered by position:
        // weight at 0 comes before pulse at 1, although pulse was inserted first.
        assertEquals(listOf(MetricType.WEIGHT, MetricType.PULSE), repo.observeWidgets(1).first())
    }
}
