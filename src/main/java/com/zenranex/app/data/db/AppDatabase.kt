/*
 * Declares the Room database with its eight entity classes, schema version 11, and the Converters
 * used for column types that are not primitives. Room generates each abstract DAO getter, and
 * build opens the file zenranex.db with every migration in Migrations.ALL registered. Callers
 * reach the tables only through these DAOs.
 */
package com.zenranex.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.zenranex.app.data.dao.AttachmentDao
import com.zenranex.app.data.dao.DashboardDao
import com.zenranex.app.data.dao.HealthRecordDao
import com.zenranex.app.data.dao.MedicationDao
import com.zenranex.app.data.dao.PetDao
import com.zenranex.app.data.dao.SlotTimeDao
import com.zenranex.app.data.dao.TreatmentDao
import com.zenranex.app.data.entity.Attachment
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.entity.MedicationIntake
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.PetDashboard
import com.zenranex.app.data.entity.SlotTime
import com.zenranex.app.data.entity.Treatment

/**
 * With no destructive fallback set, any raise of version needs a matching path in Migrations.ALL.
 * Without one, opening an older file throws. exportSchema lets Room write each version's schema
 * for checking migrations.
 */
@Database(
    entities = [
        Pet::class, HealthRecord::class, Medication::class, Attachment::class,
        Treatment::class, SlotTime::class, MedicationIntake::class, PetDashboard::class,
    ],
    version = 11,
    exportSchema = true,
)
/**
 * Registers the Converters for every entity and DAO in this database, so enum, date and time
 * fields map to text columns.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun petDao(): PetDao
    abstract fun recordDao(): HealthRecordDao
    abstract fun medicationDao(): MedicationDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun treatmentDao(): TreatmentDao
    abstract fun slotTimeDao(): SlotTimeDao
    abstract fun dashboardDao(): DashboardDao

    companion object {
        /**
         * Each call makes a new instance over the same file. It should be built once and shared,
         * because separate instances do not share change tracking for Flow queries.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "zenranex.db")
                .addMigrations(*Migrations.ALL)
                .build()
    }
}
