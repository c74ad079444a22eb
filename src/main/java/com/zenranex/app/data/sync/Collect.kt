/*
 * Gathers pending pets, records, medications, intakes, treatments, dashboard items and slot times
 * from the local database into one SyncBundle. It first builds id-to-uuid maps for pets and
 * medications so dependent rows can point at their parents by uuid. A dependent row whose parent
 * id is not in those maps is left out of the bundle.
 */
package com.zenranex.app.data.sync

import com.zenranex.app.data.db.AppDatabase
import ru.zalravik.protocol.SyncBundle

/**
 * Собирает всё неотправленное в одну пачку. Зависимые записи ссылаются на uuid
 * питомца (а приёмы лекарств ещё и на uuid лекарства).
 *
 * Зависимая запись без локального uuid родителя пропускается.
 */
class Collect(private val db: AppDatabase) {

    suspend fun run(): SyncBundle {
        val pets = db.petDao().allIncludingDeleted()
        // The map is built from the list that includes deleted pets, so a pending record of a
        // deleted pet still finds its uuid.
        val petUuidById = pets.associate { it.id to it.sync.uuid }
        val medUuidById = db.medicationDao().allMedicationsIncludingDeleted().associate { it.id to it.sync.uuid }

        return SyncBundle(
            pets = db.petDao().pendingUpload().map { it.toSync() },

            records = db.recordDao().pendingUpload().mapNotNull { record ->
                val petUuid = petUuidById[record.petId] ?: return@mapNotNull null
                record.toSync(petUuid)
            },

            medications = db.medicationDao().pendingMedications().mapNotNull { med ->
                val petUuid = petUuidById[med.petId] ?: return@mapNotNull null
                med.toSync(petUuid)
            },

            intakes = db.medicationDao().pendingIntakes().mapNotNull { intake ->
                val medUuid = medUuidById[intake.medicationId] ?: return@mapNotNull null
                // An intake needs both lookups, and a miss in either one drops it.
                val petUuid = petUuidById[intake.petId] ?: return@mapNotNull null
                intake.toSync(medUuid, petUuid)
            },

            treatments = db.treatmentDao().pendingUpload().mapNotNull { t ->
                val petUuid = petUuidById[t.petId] ?: return@mapNotNull null
                t.toSync(petUuid)
            },

            dashboards = db.dashboardDao().pendingUpload().mapNotNull { item ->
                val petUuid = petUuidById[item.petId] ?: return@mapNotNull null
                item.toSync(petUuid)
            },

            slotTimes = db.slotTimeDao().pendingUpload().map { it.toSync() },
        )
    }
}
