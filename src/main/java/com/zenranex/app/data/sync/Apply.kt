/*
 * Writes an incoming sync bundle into the local database one entity kind at a time: pets,
 * medications, records, treatments, intakes, per-pet dashboards and slot times. Pets go first and
 * medications second because later kinds refer to them by uuid. The uuid-to-id maps are read from
 * the database only after each parent kind has been written, so parents inserted in this same run
 * still resolve. Every kind uses the same conflict check, and the counts of written, locally kept
 * and overwritten dirty rows come back in Result.
 */
package com.zenranex.app.data.sync

import android.util.Log
import com.zenranex.app.data.db.AppDatabase
import ru.zalravik.protocol.SyncBundle

/**
 * Log tag used only for the warning about an unparsed pet.
 */
private const val TAG = "Sync"

// =============================================================================
//  Входящий пакет → локальная БД.
//
//  Побеждает та сторона, чья последняя правка новее. Если у локальной строки
//  есть несинхронизированные изменения и она новее входящей, пакет её не
//  затирает, а только переносит в неё updatedAt из пакета.
// =============================================================================

class Apply(private val db: AppDatabase) {

    /**
     * written counts rows taken from the bundle. keptLocal counts rows where the local edit won
     * and only serverUpdatedAt changed; these do not add to written. replacedLocal is the part of
     * written that overwrote a dirty local row. Example: three pets, one new, one dirty and
     * locally newer, one dirty but older, give written 2, keptLocal 1, replacedLocal 1.
     */
    data class Result(val written: Int = 0, val keptLocal: Int = 0, val replacedLocal: Int = 0)

    suspend fun run(bundle: SyncBundle): Result {
        var written = 0
        var keptLocal = 0
        var replacedLocal = 0
        /**
         * Local helper that closes over the counters, so every kind records a write the same way.
         */
        fun applied(localDirty: Boolean) {
            written += 1
            if (localDirty) replacedLocal += 1
        }

        // — Питомцы —
        bundle.pets.forEach { wire ->
            val local = db.petDao().byUuid(wire.uuid)
            if (local != null && local.sync.dirty &&
                Clock.localIsNewer(local.sync.updatedAt, wire.updatedAt)) {
                // The local row keeps its content and stays dirty. Only its serverUpdatedAt takes
                // the incoming updatedAt, and nothing else is written.
                db.petDao().update(local.copy(
                    sync = local.sync.copy(serverUpdatedAt = wire.updatedAt)))
                keptLocal += 1
                return@forEach
            }
            // toEntity also receives the existing local row, if any. A null result means the wire
            // record could not be converted. Only pets log this case; the other kinds drop such
            // records without a log.
            val incoming = wire.toEntity(local) ?: run {
                Log.w(TAG, "Питомец не разобран: ${wire.uuid}")
                return@forEach
            }
            if (local == null) db.petDao().insert(incoming) else db.petDao().update(incoming)
            applied(localDirty = local?.sync?.dirty == true)
        }

        /**
         * Built after all pets are written, so pets inserted above already have their ids. Deleted
         * pets are included, so children of a deleted pet still find their parent. Any child whose
         * petUuid is missing here is skipped without a log.
         */
        val petIds = db.petDao().allIncludingDeleted()
            .associate { it.sync.uuid to it.id }

        // — Лекарства —
        bundle.medications.forEach { wire ->
            val petId = petIds[wire.petUuid] ?: return@forEach
            val local = db.medicationDao().medicationByUuid(wire.uuid)
            if (local != null && local.sync.dirty &&
                Clock.localIsNewer(local.sync.updatedAt, wire.updatedAt)) {
                db.medicationDao().update(local.copy(
                    sync = local.sync.copy(serverUpdatedAt = wire.updatedAt)))
                keptLocal += 1
                return@forEach
            }
            val incoming = wire.toEntity(petId, local) ?: return@forEach
            if (local == null) db.medicationDao().insert(incoming)
            else               db.medicationDao().update(incoming)
            applied(localDirty = local?.sync?.dirty == true)
        }

        /**
         * Same pattern for intakes: this map is read after medications are written. An intake is
         * dropped unless both its pet and its medication resolve.
         */
        val medIds = db.medicationDao().allMedicationsIncludingDeleted()
            .associate { it.sync.uuid to it.id }

        // — Записи приёма —
        bundle.records.forEach { wire ->
            val petId = petIds[wire.petUuid] ?: return@forEach
            val local = db.recordDao().byUuid(wire.uuid)
            if (local != null && local.sync.dirty &&
                Clock.localIsNewer(local.sync.updatedAt, wire.updatedAt)) {
                db.recordDao().update(local.copy(
                    sync = local.sync.copy(serverUpdatedAt = wire.updatedAt)))
                keptLocal += 1
                return@forEach
            }
            val incoming = wire.toEntity(petId, local) ?: return@forEach
            if (local == null) db.recordDao().insert(incoming)
            else               db.recordDao().update(incoming)
            applied(localDirty = local?.sync?.dirty == true)
        }

        // — Планы лечения —
        bundle.treatments.forEach { wire ->
            val petId = petIds[wire.petUuid] ?: return@forEach
            val local = db.treatmentDao().byUuid(wire.uuid)
            if (local != null && local.sync.dirty &&
                Clock.localIsNewer(local.sync.updatedAt, wire.updatedAt)) {
                db.treatmentDao().update(local.copy(
                    sync = local.sync.copy(serverUpdatedAt = wire.updatedAt)))
                keptLocal += 1
                return@forEach
            }
            val incoming = wire.toEntity(petId, local) ?: return@forEach
            if (local == null) db.treatmentDao().insert(incoming)
            else               db.treatmentDao().update(incoming)
            applied(localDirty = local?.sync?.dirty == true)
        }

        // — Отметки приёма —
        bundle.intakes.forEach { wire ->
            val petId  = petIds[wire.petUuid] ?: return@forEach
            val medId  = medIds[wire.medicationUuid] ?: return@forEach
            val local = db.medicationDao().intakeByUuid(wire.uuid)
            if (local != null && local.sync.dirty &&
                Clock.localIsNewer(local.sync.updatedAt, wire.updatedAt)) {
                db.medicationDao().updateIntake(local.copy(
                    sync = local.sync.copy(serverUpdatedAt = wire.updatedAt)))
                keptLocal += 1
                return@forEach
            }
            val incoming = wire.toEntity(medId, petId, local) ?: return@forEach
            if (local == null) db.medicationDao().insertIntake(incoming)
            else               db.medicationDao().updateIntake(incoming)
            applied(localDirty = local?.sync?.dirty == true)
        }

        // — Сводка —
        bundle.dashboards.forEach { wire ->
            val petId = petIds[wire.petUuid] ?: return@forEach
            // Dashboards are looked up by local pet id rather than by a uuid of their own. put is
            // used both to insert a new row and to replace an existing one.
            val local = db.dashboardDao().get(petId)
            if (local != null && local.dirty && Clock.localIsNewer(local.updatedAt, wire.updatedAt)) {
                db.dashboardDao().put(local.copy(serverUpdatedAt = wire.updatedAt))
                keptLocal += 1
                return@forEach
            }
            db.dashboardDao().put(wire.toEntity(petId))
            applied(localDirty = local?.dirty == true)
        }

        // — Время слотов —
        val slotTimeById = db.slotTimeDao().all().associateBy { it.slot }
        bundle.slotTimes.forEach { wire ->
            val incoming = wire.toEntity() ?: return@forEach
            val local = slotTimeById[incoming.slot]
            if (local != null && local.dirty && Clock.localIsNewer(local.updatedAt, wire.updatedAt)) {
                db.slotTimeDao().put(listOf(local.copy(serverUpdatedAt = wire.updatedAt)))
                keptLocal += 1
                return@forEach
            }
            db.slotTimeDao().put(listOf(incoming))
            applied(localDirty = local?.dirty == true)
        }
        return Result(written, keptLocal, replacedLocal)
    }
}
