package com.zenranex.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Миграции схемы БД. Данные пользователя мигрируют вместе со схемой — их не
 * пересоздаём.
 */
object Migrations {

    /**
     * v1 → v2: подготовка к серверной синхронизации.
     *
     * Сущности получают системные колонки:
     *  - uuid      — стабильный идентификатор для слияния с сервером;
     *  - updatedAt — момент последней правки (миллисекунды epoch);
     *  - deletedAt — soft-delete-tombstone: NULL = жив, иначе — момент удаления;
     *  - dirty     — «есть локальные правки, ждущие push».
     *
     * Для существующих строк: uuid — свежий случайный, updatedAt — из указанного
     * выражения или текущее время, dirty = 1.
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Captured once so that every table migrated in this step gets the same fallback
            // updatedAt.
            val now = System.currentTimeMillis()
            // (таблица, выражение «момент старта строки» или null) — updatedAt ← createdAt/timestamp.
            addSyncColumns(db, "pets", "createdAt", now)
            // The second argument is an SQL expression evaluated per row, so records take
            // updatedAt from their own timestamp column.
            addSyncColumns(db, "records", "timestamp", now)
            addSyncColumns(db, "treatments", null, now)
            addSyncColumns(db, "medications", null, now)
            addSyncColumns(db, "med_intakes", "COALESCE(takenAt, dueAt)", now)
        }
    }

    /**
     * v2 → v3: назначения превращаются в планы дозирования; журнал приёмов
     * получает слот и результат.
     *
     *  - medications: timesOfDay → slots (слоты через запятую), добавляются
     *    doseAmount/doseUnit (существующие строки = 1 таблетка).
     *  - med_intakes: slot/status («TAKEN» — прежние записи считаются принятыми),
     *    doseAmount/doseUnit/note.
     */
    val MIGRATION_2_3 = object : Migration(2, 3) {
        // The dosage is appended to the note before the rebuild below, because the new medications
        // table has no dosage column. TRIM drops the leading space when note was NULL.
        override fun migrate(db: SupportSQLiteDatabase) {
            // Прежняя dosage строкой в БД больше не живёт — до удаления колонки
            // она уезжает в конец заметки.
            db.execSQL(
                "UPDATE medications SET note = TRIM(COALESCE(note, '') || ' " +
                    "[дозировка до обновления: ' || dosage || ']') " +
                    "WHERE dosage IS NOT NULL AND TRIM(dosage) <> ''",
            )

            // medications: время→слот с пересозданием таблицы — иначе колонка
            // осталась бы навсегда, раз её не удалить средствами SQLite.
            db.execSQL(
                """CREATE TABLE medications_new (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    petId INTEGER NOT NULL,
    name TEXT NOT NULL,
    doseAmount REAL NOT NULL,
    doseUnit TEXT NOT NULL,
    slots TEXT NOT NULL,
    everyNDays INTEGER NOT NULL,
    startDate TEXT NOT NULL,
    endDate TEXT,
    critical INTEGER NOT NULL,
    note TEXT,
    uuid TEXT NOT NULL,
    updatedAt INTEGER NOT NULL,
    deletedAt INTEGER,
    dirty INTEGER NOT NULL,
    FOREIGN KEY(petId) REFERENCES pets(id) ON UPDATE NO ACTION ON DELETE CASCADE
)""",
            )
            // The slot count is the number of commas plus one. For example, "08:00,20:00" has one
            // comma, giving 2 and 'MORNING,EVENING'. Four or more times all map to the four slots.
            // A NULL timesOfDay matches no WHEN and also lands in ELSE. Every copied row is reset
            // to everyNDays = 1 and critical = 0.
            db.execSQL(
                // slots — по числу разделителей в старом timesOfDay.
                """INSERT INTO medications_new (
    id, petId, name, doseAmount, doseUnit, slots, everyNDays,
    startDate, endDate, critical, note, uuid, updatedAt, deletedAt, dirty
)
SELECT
    id, petId, name, 1.0, 'TABLET',
    CASE length(timesOfDay) - length(replace(timesOfDay, ',', '')) + 1
        WHEN 1 THEN 'MORNING'
        WHEN 2 THEN 'MORNING,EVENING'
        WHEN 3 THEN 'MORNING,MIDDAY,EVENING'
        ELSE 'MORNING,MIDDAY,EVENING,NIGHT'
    END,
    1, startDate, endDate, 0, note, uuid, updatedAt, deletedAt, dirty
FROM medications""".trimIndent(),
            )
            // Ids are copied unchanged, so rows pointing at medications.id still match after the
            // rename.
            db.execSQL("DROP TABLE medications")
            db.execSQL("ALTER TABLE medications_new RENAME TO medications")
            // Dropping the old table dropped its indexes too, so they are recreated under the same
            // names.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_medications_petId ON medications (petId)")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_medications_uuid ON medications (uuid)")

            // med_intakes: колонки по сущности; DEFAULT — под NOT NULL без значения,
            // status 'TAKEN': всё, что было в журнале, считается принятым.
            listOf(
                "slot TEXT NOT NULL DEFAULT 'MORNING'",
                "status TEXT NOT NULL DEFAULT 'TAKEN'",
                "doseAmount REAL NOT NULL DEFAULT 1.0",
                "doseUnit TEXT NOT NULL DEFAULT 'TABLET'",
                "note TEXT",
            ).forEach { column -> db.execSQL("ALTER TABLE med_intakes ADD COLUMN $column") }
        }
    }

    /**
     * v3 → v4: записи журнала получают вложения (таблица attachments).
     *
     * Прежний `records.attachmentUri` удаляется пересозданием таблицы — каждый
     * непустой адрес переносится в строку attachments с моментом самой записи
     * (kind=FILE, без размера). Остальные колонки `records` — без сдвигов.
     */
    val MIGRATION_3_4 = object : Migration(3, 4) {
        // The order matters: attachments are filled from records.attachmentUri before the records
        // rebuild removes that column. Record ids are copied unchanged, so attachments.recordId
        // stays valid.
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS attachments (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    recordId INTEGER NOT NULL,
    petId INTEGER NOT NULL,
    uri TEXT NOT NULL,
    kind TEXT NOT NULL,
    mimeType TEXT,
    displayName TEXT,
    sizeBytes INTEGER NOT NULL,
    position INTEGER NOT NULL,
    addedAt INTEGER NOT NULL,
    uuid TEXT NOT NULL,
    updatedAt INTEGER NOT NULL,
    deletedAt INTEGER,
    dirty INTEGER NOT NULL,
    FOREIGN KEY(recordId) REFERENCES records(id) ON UPDATE NO ACTION ON DELETE CASCADE
)""",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS index_attachments_recordId ON attachments (recordId)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_attachments_petId ON attachments (petId)")
            // Every uuid is generated per row by randomblob, so the unique index does not
            // conflict. updatedAt, however, is one millisecond value baked into the SQL text and
            // shared by all migrated rows.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_attachments_uuid ON attachments (uuid)")

            // Каждый непустой attachmentUri становится отдельной строкой вложения.
            db.execSQL(
                """
                INSERT INTO attachments (
                    recordId, petId, uri, kind, mimeType, displayName, sizeBytes,
                    position, addedAt, uuid, updatedAt, deletedAt, dirty
                )
                SELECT id, petId, attachmentUri, 'FILE', NULL, NULL, 0, 0, timestamp,
                       $SQLITE_UUID_V4, ${System.currentTimeMillis()}, NULL, 1
                FROM records
                WHERE attachmentUri IS NOT NULL AND TRIM(attachmentUri) <> ''
                """.trimIndent(),
            )

            db.execSQL(
                """CREATE TABLE records_new (
    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    petId INTEGER NOT NULL,
    metric TEXT NOT NULL,
    timestamp INTEGER NOT NULL,
    value1 REAL,
    value2 REAL,
    value3 REAL,
    textValue TEXT,
    note TEXT,
    uuid TEXT NOT NULL,
    updatedAt INTEGER NOT NULL,
    deletedAt INTEGER,
    dirty INTEGER NOT NULL,
    FOREIGN KEY(petId) REFERENCES pets(id) ON UPDATE NO ACTION ON DELETE CASCADE
)""",
            )
            // This copies every column except attachmentUri, which is already moved into
            // attachments.
            db.execSQL(
                """INSERT INTO records_new (
    id, petId, metric, timestamp, value1, value2, value3,
    textValue, note, uuid, updatedAt, deletedAt, dirty
)
SELECT id, petId, metric, timestamp, value1, value2, value3,
       textValue, note, uuid, updatedAt, deletedAt, dirty
FROM records""".trimIndent(),
            )
            db.execSQL("DROP TABLE records")
            db.execSQL("ALTER TABLE records_new RENAME TO records")
            // Both indexes are recreated because DROP TABLE removed the originals.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_records_petId_metric_timestamp ON records (petId, metric, timestamp)")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_records_uuid ON records (uuid)")
        }
    }

    /**
     * v4 → v5: глобальная настройка времени слотов — одна строка на слот.
     */
    val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS slot_times (
    slot TEXT NOT NULL PRIMARY KEY,
    at TEXT NOT NULL,
    updatedAt INTEGER NOT NULL,
    dirty INTEGER NOT NULL
)""",
            )
        }
    }

    /**
     * v5 → v6: pets.photoUri заменяется на photoHash пересозданием таблицы;
     * прежнее значение переносится как есть.
     */
    val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS pets_new (
    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
    `name` TEXT NOT NULL,
    `species` TEXT NOT NULL,
    `breed` TEXT,
    `sex` TEXT NOT NULL,
    `birthDate` TEXT,
    `photoHash` TEXT,
    `note` TEXT,
    `createdAt` INTEGER NOT NULL,
    `uuid` TEXT NOT NULL,
    `updatedAt` INTEGER NOT NULL,
    `deletedAt` INTEGER,
    `dirty` INTEGER NOT NULL
)""",
            )
            // The photoUri value is copied unchanged into photoHash. Ids are kept, so rows
            // referencing pets(id) stay valid.
            db.execSQL(
                """INSERT INTO pets_new (id, name, species, breed, sex, birthDate, photoHash, note,
                      createdAt, uuid, updatedAt, deletedAt, dirty)
SELECT id, name, species, breed, sex, birthDate, photoUri, note,
       createdAt, uuid, updatedAt, deletedAt, dirty
FROM pets""",
            )
            db.execSQL("DROP TABLE pets")
            db.execSQL("ALTER TABLE pets_new RENAME TO pets")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_pets_uuid ON pets (uuid)")
        }
    }

    /**
     * v6 → v7: дашборд питомца — одна строка petId → metrics (CSV) вместо
     * таблицы dashboard_widgets (виджет на строку). Метрики переносятся в
     * порядке прежних позиций, старая таблица удаляется.
     */
    val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS dashboards (
    petId INTEGER NOT NULL PRIMARY KEY,
    metrics TEXT NOT NULL,
    updatedAt INTEGER NOT NULL,
    dirty INTEGER NOT NULL,
    FOREIGN KEY(petId) REFERENCES pets(id) ON UPDATE NO ACTION ON DELETE CASCADE
)""",
            )
            val now = System.currentTimeMillis()
            val byPet = linkedMapOf<Long, MutableList<String>>()
            // Sorting by petId and then position keeps each pet's metrics in their old order, and
            // linkedMapOf keeps the pet order. For example, (1, WEIGHT, pos 0) and (1, TEMP, pos
            // 1) become "WEIGHT,TEMP". A pet with no widgets gets no dashboards row.
            db.query("SELECT petId, metric FROM dashboard_widgets ORDER BY petId, position")
                .use { cursor ->
                    while (cursor.moveToNext()) {
                        byPet.getOrPut(cursor.getLong(0)) { mutableListOf() }.add(cursor.getString(1))
                    }
                }
            for ((petId, metrics) in byPet) {
                // dirty = 1: перенесённая строка ждёт отправки на сервер.
                db.execSQL(
                    "INSERT INTO dashboards (petId, metrics, updatedAt, dirty) VALUES (?, ?, ?, 1)",
                    arrayOf<Any>(petId, metrics.joinToString(","), now),
                )
            }
            // The old table is dropped only after every pet's row has been inserted.
            db.execSQL("DROP TABLE dashboard_widgets")
        }
    }

    /** SQL-выражение, генерирующее случайный UUID v4 средствами SQLite. */
    private const val SQLITE_UUID_V4 =
        "lower(hex(randomblob(4))) || '-' || lower(hex(randomblob(2))) || '-4' || " +
            "substr(lower(hex(randomblob(2))), 2) || '-a' || " +
            "substr(lower(hex(randomblob(2))), 2) || '-' || lower(hex(randomblob(6)))"

    /**
     * v7 → v8: синхронизируемые таблицы получают колонку serverUpdatedAt
     * (TEXT, NULL допускается).
     */
    val MIGRATION_7_8 = object : Migration(7, 8) {
        // The column is nullable, so ADD COLUMN needs no default and existing rows get NULL.
        override fun migrate(db: SupportSQLiteDatabase) {
            listOf("pets", "records", "treatments", "medications", "med_intakes", "attachments")
                .forEach { table -> db.execSQL("ALTER TABLE $table ADD COLUMN serverUpdatedAt TEXT") }
            db.execSQL("ALTER TABLE dashboards ADD COLUMN serverUpdatedAt TEXT")
            db.execSQL("ALTER TABLE slot_times ADD COLUMN serverUpdatedAt TEXT")
        }
    }

    /**
     * v8 → v9: pets получает колонку deleteRequestedAt (NULL допускается).
     */
    val MIGRATION_8_9 = object : Migration(8, 9) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE pets ADD COLUMN deleteRequestedAt INTEGER")
        }
    }

    /**
     * v9 → v10: pets получает owner (по умолчанию 1) и sharedBy.
     */
    val MIGRATION_9_10 = object : Migration(9, 10) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The default fills existing rows with 1, which NOT NULL requires.
            db.execSQL("ALTER TABLE pets ADD COLUMN owner INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE pets ADD COLUMN sharedBy TEXT")
        }
    }

    /**
     * v10 → v11: авторство записи — records.author (строка, NULL допускается).
     */
    val MIGRATION_10_11 = object : Migration(10, 11) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE records ADD COLUMN author TEXT")
        }
    }

    /**
     * Each entry advances exactly one version, so any version from 1 reaches 11 through this
     * chain. Leaving a step out breaks that path for every older version.
     */
    val ALL = arrayOf(
        MIGRATION_1_2,
        MIGRATION_2_3,
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
        MIGRATION_8_9,
        MIGRATION_9_10,
        MIGRATION_10_11,
    )

    /**
     * This adds the four sync columns and back-fills them. The table name and expression are
     * spliced into SQL as text, so both must be constants.
     */
    private fun addSyncColumns(
        db: SupportSQLiteDatabase,
        table: String,
        updatedAtFrom: String?,
        now: Long,
    ) {
        // SQLite refuses ADD COLUMN NOT NULL without a default. The default here is a placeholder
        // that the UPDATE below overwrites.
        db.execSQL("ALTER TABLE $table ADD COLUMN uuid TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE $table ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE $table ADD COLUMN deletedAt INTEGER")
        // The default of 1 marks every existing row as pending push.
        db.execSQL("ALTER TABLE $table ADD COLUMN dirty INTEGER NOT NULL DEFAULT 1")
        // randomblob is evaluated for each row, so each row receives a different uuid.
        db.execSQL("UPDATE $table SET uuid = $SQLITE_UUID_V4 WHERE uuid = ''")
        // There is no WHERE clause, so every row is overwritten, either with the per-row
        // expression or with the same now literal.
        db.execSQL("UPDATE $table SET updatedAt = ${updatedAtFrom ?: now}")
        // The unique index is created only after the uuids are filled. Creating it earlier would
        // fail, because all rows still share the placeholder.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_${table}_uuid ON $table (uuid)")
    }
}
