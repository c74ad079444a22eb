package com.zenranex.app.data.repo

import android.content.Context
import androidx.room.withTransaction
import com.zenranex.app.data.AttachmentStore
import com.zenranex.app.data.PulseSplit
import com.zenranex.app.data.StoredAttachment
import com.zenranex.app.data.dao.MetricCount
import com.zenranex.app.data.db.AppDatabase
import com.zenranex.app.data.entity.Attachment
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.IntakeStatus
import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.entity.MedicationIntake
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.SyncMeta
import com.zenranex.app.data.entity.Treatment
import com.zenranex.app.domain.Charting
import com.zenranex.app.domain.Reminders
import com.zenranex.app.domain.ScheduledDose
import kotlinx.coroutines.flow.Flow
import ru.zalravik.shared.DailyAssessment
import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.FieldSplit
import ru.zalravik.shared.MetricField
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Reminder
import ru.zalravik.shared.TreatmentType
import java.time.LocalDate

/** Отсрочка удаления, в часах. */
const val DELETE_GRACE_HOURS = 24L

/** Access point for pet-health data. */
class PetRepository(
    private val db: AppDatabase,
    private val context: Context,
) {
    private val pets = db.petDao()
    private val records = db.recordDao()
    private val treatments = db.treatmentDao()
    private val medications = db.medicationDao()
    private val dashboard = db.dashboardDao()
    private val attachments = db.attachmentDao()

    private fun now() = System.currentTimeMillis()

    // --- Pets --------------------------------------------------------------

    fun observePets(): Flow<List<Pet>> = pets.observeAll()
    fun observePet(id: Long): Flow<Pet?> = pets.observeById(id)
    suspend fun getPet(id: Long): Pet? = pets.getById(id)

    suspend fun createPet(pet: Pet): Long {
        // A new pet is stamped before insert, so its sync metadata starts at the creation time.
        val id = pets.insert(pet.copy(sync = pet.sync.touched(now())))
        // Every new pet starts with the default widget set.
        dashboard.replaceAll(id, MetricType.defaultDashboard) // seed default widgets
        return id
    }

    suspend fun updatePet(pet: Pet) {
        // Deletion request, ownership, sharing, creation time and sync come from the stored row.
        val stored = pets.getById(pet.id)
        // Values from the stored row win. The incoming pet's values are used only when no stored
        // row is found.
        pets.update(
            pet.copy(
                deleteRequestedAt = stored?.deleteRequestedAt ?: pet.deleteRequestedAt,
                owner = stored?.owner ?: pet.owner,
                sharedBy = stored?.sharedBy ?: pet.sharedBy,
                createdAt = stored?.createdAt ?: pet.createdAt,
                sync = (stored?.sync ?: pet.sync).touched(now()),
            )
        )
    }

    /**
     * Requests deletion of [pet]: the request time is stamped on the pet, and
     * [finalizeExpiredDeletions] deletes it once the grace window elapses.
     */
    suspend fun requestDeletePet(pet: Pet) {
        // Only owned pets can request deletion. Calls for other pets return without writing.
        if (!pet.owner) return // non-owned copies cannot request deletion
        val at = now()
        pets.update(pet.copy(deleteRequestedAt = at, sync = pet.sync.touched(at)))
    }

    suspend fun cancelDeletePet(pet: Pet) {
        pets.update(pet.copy(deleteRequestedAt = null, sync = pet.sync.touched(now())))
    }

    /**
     * Deletes owned, not yet deleted pets whose deletion was requested more
     * than [graceHours] ago and not cancelled.
     */
    suspend fun finalizeExpiredDeletions(graceHours: Long = 24) {
        // Grace converted to milliseconds: the default 24 hours gives a cutoff 86,400,000 ms
        // before now.
        val cutoff = now() - graceHours * 3_600_000L
        pets.allIncludingDeleted()
            .filter { pet ->
                val at = pet.deleteRequestedAt
                // Pets already tombstoned are skipped, a cancelled request has a null time, and
                // only owned pets are deleted here.
                !pet.sync.isDeleted && at != null && at <= cutoff && pet.owner
            }
            .forEach { deletePet(it) }
    }

    /** Forgets every pet shared with this account. */
    suspend fun forgetAllSharedPets() {
        // One transaction, so either every shared pet is forgotten or none is.
        db.withTransaction {
            pets.sharedWithMe().forEach { pets.forgetShared(it.id) }
        }
    }

    /**
     * Reconciles data shared with this account against [visible]: a shared
     * (non-owned) pet whose UUID is not in [visible] is forgotten locally.
     * Returns the number of forgotten pets.
     */
    suspend fun forgetRevokedPets(visible: Collection<String>): Int {
        var forgotten = 0
        db.withTransaction {
            for (pet in pets.sharedWithMe()) {
                // An empty collection forgets every shared pet.
                if (pet.sync.uuid !in visible) {
                    pets.forgetShared(pet.id)
                    forgotten++
                }
            }
        }
        // The count reflects the rows handled inside the committed transaction.
        return forgotten
    }

    /** True if any of the [visible] UUIDs has no local pet yet. */
    suspend fun hasUnknownPets(visible: Collection<String>): Boolean =
        visible.any { pets.byUuid(it) == null }

    /**
     * Tombstones the pet and everything recorded for it (records, treatments,
     * medications, intakes, attachments) and drops its dashboard layout.
     */
    suspend fun deletePet(pet: Pet) {
        // One timestamp for every tombstone, so all rows of the pet carry the same deletion time.
        val at = now()
        // Everything runs in one transaction: either the pet and all its data are tombstoned, or
        // nothing is.
        db.withTransaction {
            records.softDeleteByPet(pet.id, at)
            treatments.softDeleteByPet(pet.id, at)
            medications.softDeleteByPet(pet.id, at)
            medications.softDeleteIntakesByPet(pet.id, at)
            attachments.softDeleteByPet(pet.id, at)
            dashboard.clear(pet.id)
            // The pet itself is tombstoned last, after the rows that reference it.
            pets.softDelete(pet.id, at)
        }
    }

    // --- Records -----------------------------------------------------------

    fun observeMetric(petId: Long, metric: MetricType) =
        records.observeMetric(petId, metric)

    fun observeRecordsSince(petId: Long, from: Long) =
        records.observeSince(petId, from)

    /**
     * Saves a record. Fields that [FieldSplit] moves to other metrics are
     * cleared on the record and written as part-records; a new entry that
     * filled nothing of its own is not saved itself and 0 is returned.
     */
    suspend fun saveRecord(record: HealthRecord): Long {
        val moved = FieldSplit.movedFields(record.metric)
        // A nonzero id is an edit. The stored sync uuid is kept so the part uuids derived from it
        // stay the same across saves.
        return if (record.id != 0L) {
            val stored = records.getById(record.id)
            // The stored sync wins, so an edit keeps the row's uuid and deletion mark.
            val meta = (stored?.sync ?: record.sync).touched(now())
            records.update(clearMoved(record, moved).copy(sync = meta))
            saveMovedParts(record, meta.uuid, moved)
            record.id
        } else if (DailyAssessment.replacesSameDay(record.metric, record.value1)) {
            // A day has one assessment: re-entry replaces it.
            saveAssessment(record)
        } else {
            val meta = record.sync.touched(now())
            // Without moved fields the record is always inserted. Otherwise it is inserted only
            // when one of its own fields is filled.
            if (moved.isEmpty() || record.ownFilled()) {
                val parent = records.insert(clearMoved(record, moved).copy(sync = meta))
                saveMovedParts(record, meta.uuid, moved)
                parent
            } else {
                // The parent is never inserted here, but its uuid still keys the parts.
                saveMovedParts(record, meta.uuid, moved)
                0L // only the split-off parts were worth recording
            }
        }
    }

    private fun HealthRecord.ownFilled(): Boolean =
        metric.anyOwnFilled(textValue) { valueAt(it) }

    /**
     * Each moved slot is set to null in turn. For example, two moved fields mean two withValueAt
     * calls.
     */
    private fun clearMoved(record: HealthRecord, moved: List<MetricField>) =
        moved.fold(record) { acc, field -> acc.withValueAt(field.slot, null) }

    /**
     * Writes/updates/clears the part-records. Their uuids are derived from
     * the parent's sync uuid ([FieldSplit.splitUuid]), so a re-save of the
     * parent finds and updates the same part rows.
     */
    private suspend fun saveMovedParts(record: HealthRecord, sourceUuid: String, moved: List<MetricField>) {
        for (field in moved) {
            // Slots with no destination are left alone.
            val destination = FieldSplit.destinationOf(record.metric, field.slot) ?: continue
            // The part uuid depends only on the parent uuid and the destination metric, so each
            // parent has at most one part per destination metric.
            val partUuid = FieldSplit.splitUuid(sourceUuid, destination.metric.key)
            val stored = records.byUuid(partUuid)
            val value = record.valueAt(field.slot)
            // A cleared value removes the part and never creates one.
            if (value == null) {
                // Value cleared: the part-record goes too.
                if (stored != null && stored.sync.deletedAt == null) {
                    records.softDelete(stored.id, now())
                }
                continue
            }
            // The part reuses the stored row id when there is one, and copies pet, timestamp and
            // note from the parent.
            val part = HealthRecord(
                id = stored?.id ?: 0,
                petId = record.petId,
                metric = destination.metric,
                timestamp = record.timestamp,
                note = record.note,
            ).withValueAt(destination.slot, value)
            // A new part starts from the derived uuid. An existing one keeps its own sync
            // metadata.
            val meta = (stored?.sync ?: SyncMeta(partUuid)).touched(now())
            if (stored == null) {
                records.insert(part.copy(sync = meta))
            } else {
                // Clearing deletedAt revives a part that was tombstoned when its value was cleared
                // earlier.
                records.update(part.copy(sync = meta.copy(deletedAt = null)))
            }
        }
    }

    /**
     * Daily assessments are one per day: a re-entry updates the day's
     * existing entry instead of stacking a second point on the chart.
     */
    private suspend fun saveAssessment(record: HealthRecord): Long {
        // The assessment day uses the device zone, the same one assessmentToday uses through
        // LocalDate.now().
        val day = java.time.Instant.ofEpochMilli(record.timestamp)
            .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
        val existing = records.assessmentOn(
            petId = record.petId,
            metric = record.metric,
            from = Charting.startOfDayMillis(day),
            to = Charting.endOfDayMillis(day),
            withoutDuration = DailyAssessment.markedByMissingDuration(record.metric),
        )
        return if (existing != null) {
            // Keep the existing row id and sync uuid: the entry is edited in
            // place, never duplicated.
            records.update(record.copy(id = existing.id, sync = existing.sync.touched(now())))
            existing.id
        } else {
            // First entry of the day: derive the uuid from the pet's uuid,
            // the metric and the day.
            val originalPetUuid = pets.getById(record.petId)?.sync?.uuid
            val meta = record.sync.touched(now())
                .let { s -> if (originalPetUuid != null) s.copy(uuid = DailyAssessment.uuidFor(originalPetUuid, record.metric, day)) else s }
            records.insert(record.copy(sync = meta))
        }
    }

    /** Repair of data written before the duration/BPM split. */
    suspend fun splitLegacyPulse(): Int = PulseSplit.run(records, now())

    /**
     * Today's stored assessment for [metric], or null. Non-daily metrics
     * have no assessment.
     */
    suspend fun assessmentToday(petId: Long, metric: MetricType): HealthRecord? {
        // Unsupported metrics return null without a query.
        if (metric !in DailyAssessment.SUPPORTED) return null
        val day = LocalDate.now()
        return records.assessmentOn(
            petId = petId,
            metric = metric,
            from = Charting.startOfDayMillis(day),
            to = Charting.endOfDayMillis(day),
            withoutDuration = DailyAssessment.markedByMissingDuration(metric),
        )
    }

    /** Recent text values for a metric over the last [days] days. */
    suspend fun recentTextValues(petId: Long, metric: MetricType, days: Long = 90): List<String> =
        records.recentTextValues(petId, metric, Charting.startOfDayMillis(LocalDate.now().minusDays(days)))

    suspend fun getRecord(id: Long): HealthRecord? = records.getById(id)

    /** Soft delete of the record and its attachments. */
    suspend fun deleteRecord(record: HealthRecord) {
        val at = now()
        db.withTransaction {
            // Attachments and record share one timestamp and one transaction.
            attachments.softDeleteByRecord(record.id, at)
            records.softDelete(record.id, at)
        }
    }

    /** Undo of a soft delete; the attachments deleted together with the record come back too. */
    suspend fun restoreRecord(record: HealthRecord) {
        val at = now()
        db.withTransaction {
            // deleteRecord gave the record and its attachments one timestamp: that marks them.
            records.getById(record.id)?.sync?.deletedAt?.let { attachments.restoreByRecord(record.id, it, at) }
            records.restore(record.id, at)
        }
    }

    /** All measurements in range, across metric kinds. */
    suspend fun recordsInRange(petId: Long, from: LocalDate, to: LocalDate): List<HealthRecord> =
        records.rangeAllMetrics(
            petId,
            Charting.startOfDayMillis(from),
            Charting.endOfDayMillis(to),
        )

    /** Point counts per metric in range. */
    suspend fun metricCountsInRange(petId: Long, from: LocalDate, to: LocalDate): List<MetricCount> =
        records.metricCountsInRange(
            petId,
            Charting.startOfDayMillis(from),
            Charting.endOfDayMillis(to),
        )

    // --- Treatments ----------------------------------------------------------

    fun observeTreatments(petId: Long) = treatments.observeForPet(petId)
    fun observeAllTreatments() = treatments.observeAll()
    suspend fun treatmentsFor(petId: Long) = treatments.forPet(petId)

    /** Treatment events of one pet between [from] and [to]. */
    suspend fun treatmentsInRange(petId: Long, from: LocalDate, to: LocalDate): List<Treatment> =
        treatments.forPetInRange(petId, from.toString(), to.toString())

    suspend fun saveTreatment(treatment: Treatment): Long {
        return if (treatment.id == 0L) {
            treatments.insert(treatment.copy(sync = treatment.sync.touched(now())))
        } else { // keep the original uuid and deletion mark (edits never undelete)
            // The stored sync is reused, so the uuid and any deletion mark survive the edit.
            val stored = treatments.byId(treatment.id)
            val meta = (stored?.sync ?: treatment.sync).touched(now())
            treatments.update(treatment.copy(sync = meta))
            treatment.id
        }
    }

    suspend fun deleteTreatment(treatment: Treatment) {
        treatments.softDelete(treatment.id, now())
    }

    suspend fun restoreTreatment(treatment: Treatment) {
        treatments.restore(treatment.id, now())
    }

    suspend fun hasTreatmentsOfType(petId: Long, type: TreatmentType): Boolean =
        treatments.countOfType(petId, type) > 0

    /** Most recent recorded event of the given treatment type, if any. */
    suspend fun lastTreatment(petId: Long, type: TreatmentType): Treatment? =
        treatments.lastOfType(petId, type)

    // --- Medications -----------------------------------------------------------

    fun observeMedications(petId: Long) = medications.observeForPet(petId)

    /** Ids of pets with a medication active on [today]. */
    fun observePetsWithActiveMedications(today: LocalDate = LocalDate.now()) =
        medications.observePetsWithActive(today.toString())

    /**
     * Pets with a pending deletion request are excluded.
     */
    suspend fun petsAcceptingData(): List<Pet> = pets.getAll().filter { it.deleteRequestedAt == null }
    /**
     * A missing timestamp counts as 0, so with no data at all the result is 0.
     */
    suspend fun lastDataChangeAt(): Long =
        maxOf(records.lastChangeAt() ?: 0L, medications.lastIntakeChangeAt() ?: 0L)
    suspend fun medicationsFor(petId: Long) = medications.forPet(petId)
    fun observeAllMedications() = medications.observeAll()
    fun observeAllIntakes(from: LocalDate, to: LocalDate) = medications.observeAllIntakes(
        Charting.startOfDayMillis(from), Charting.endOfDayMillis(to)
    )
    suspend fun medicationsWithCancelled(petId: Long) = medications.forPetIncludingCancelled(petId)
    /**
     * At most 200 names are requested.
     */
    suspend fun knownMedicationNames(): List<String> = medications.knownNames(200)

    suspend fun saveMedication(medication: Medication): Long {
        return if (medication.id == 0L) {
            medications.insert(medication.copy(sync = medication.sync.touched(now())))
        } else { // keep the original uuid and deletion mark (edits never undelete)
            val stored = medications.medicationById(medication.id)
            val meta = (stored?.sync ?: medication.sync).touched(now())
            medications.update(medication.copy(sync = meta))
            medication.id
        }
    }

    suspend fun deleteMedication(medication: Medication) {
        medications.softDelete(medication.id, now())
    }

    /** (total active, critical active) for dashboard indicators. */
    suspend fun activeMedicationCounts(today: LocalDate = LocalDate.now()): Pair<Int, Int> = Pair(
        medications.countActive(today.toString()),
        medications.countActiveCritical(today.toString())
    )

    /** Intake rows in [from, to] for one pet. */
    fun observeIntakes(petId: Long, from: Long, to: Long) =
        medications.observeIntakes(petId, from, to)

    /** One-shot intake rows between [from] and [to] for one pet. */
    suspend fun intakesInRange(petId: Long, from: LocalDate, to: LocalDate) =
        medications.intakesInRange(
            petId, Charting.startOfDayMillis(from), Charting.endOfDayMillis(to)
        )

    /**
     * Confirms one dose slot as an intake row, anchored at the dose's own
     * `dueAt`.
     */
    suspend fun confirmDose(dose: ScheduledDose, status: IntakeStatus = IntakeStatus.TAKEN) {
        // The same instant is used for takenAt and the sync stamp.
        val now = now()
        val med = dose.medication
        // The lookup matches the slot on the calendar day of dueAt, not the exact dueAt. Any row
        // for that slot and day is reused.
        val existing = intakeForDose(med.id, dose.dueAt, dose.slot)
        // The found row may be tombstoned by an earlier undo. It is then revived below rather than
        // duplicated.
        if (existing == null) {
            medications.insertIntake(
                MedicationIntake(
                    medicationId = med.id,
                    petId = med.petId,
                    dueAt = dose.dueAt,
                    slot = dose.slot,
                    takenAt = now,
                    status = status,
                    doseAmount = med.doseAmount,
                    doseUnit = med.doseUnit,
                )
            )
        } else {
            // The slot's existing row is reused and its deletion mark cleared.
            medications.updateIntake(
                existing.copy(
                    takenAt = now,
                    status = status,
                    doseAmount = med.doseAmount,
                    doseUnit = med.doseUnit,
                    sync = existing.sync.copy(deletedAt = null).touched(now),
                )
            )
        }
    }

    /** Undoes a confirm by tombstoning the slot's intake row. */
    suspend fun undoDose(medicationId: Long, dueAt: Long, slot: DoseSlot) {
        // If no row exists for the slot, there is nothing to undo.
        val existing = intakeForDose(medicationId, dueAt, slot) ?: return
        // The row is kept with a deletion mark, so a later confirm of the same slot finds and
        // revives it.
        medications.updateIntake(existing.copy(sync = existing.sync.deleted(now())))
    }

    /** The intake row for a dose slot on the dose's day. */
    private suspend fun intakeForDose(medicationId: Long, dueAt: Long, slot: DoseSlot): MedicationIntake? {
        // The day is taken in the device's current zone, so a zone change can move a dose into a
        // different day.
        val day = java.time.Instant.ofEpochMilli(dueAt)
            .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
        return medications.intakeOn(
            medicationId, slot,
            Charting.startOfDayMillis(day), Charting.endOfDayMillis(day)
        )
    }

    suspend fun intakesFor(medicationId: Long): List<MedicationIntake> =
        medications.intakesFor(medicationId)

    // --- Attachments ------------------------------------------------------------

    fun observeAttachmentsForPet(petId: Long) = attachments.observeForPet(petId)
    fun observeAttachments(recordId: Long) = attachments.observeForRecord(recordId)
    suspend fun attachmentsFor(recordId: Long) = attachments.forRecord(recordId)

    /** Attachments of the given records; no query for an empty id list. */
    suspend fun attachmentsForRecords(petId: Long, recordIds: List<Long>): List<Attachment> =
        if (recordIds.isEmpty()) emptyList() else attachments.forRecords(petId, recordIds)

    suspend fun addAttachment(recordId: Long, petId: Long, stored: StoredAttachment): Long {
        // A new attachment goes after the existing ones: with 3 already counted, it gets position
        // 3.
        val position = attachments.countForRecord(recordId)
        return attachments.insert(
            Attachment(
                recordId = recordId,
                petId = petId,
                uri = stored.uri,
                kind = stored.kind,
                mimeType = stored.mimeType,
                displayName = stored.displayName,
                sizeBytes = stored.sizeBytes,
                position = position,
            )
        )
    }

    /** Soft-deletes the attachment row and removes its stored file. */
    suspend fun deleteAttachment(attachment: Attachment) {
        // The row is marked before the file is removed.
        attachments.softDelete(attachment.id, now())
        AttachmentStore.delete(context, attachment.uri)
    }

    // --- Dashboard widgets ---------------------------------------------------------

    fun observeWidgets(petId: Long): Flow<List<MetricType>> = dashboard.observeForPet(petId)

    suspend fun toggleWidget(petId: Long, metric: MetricType, enabled: Boolean) {
        val current = dashboard.forPet(petId)
        // If nothing changes, the function returns before replaceAll, so no write happens.
        val updated = when {
            // A newly enabled widget is appended at the end.
            enabled && metric !in current -> current + metric
            !enabled && metric in current -> current - metric
            else -> return
        }
        dashboard.replaceAll(petId, updated)
    }

    suspend fun reorderWidgets(petId: Long, metrics: List<MetricType>) {
        // The stored order follows the given list.
        dashboard.replaceAll(petId, metrics)
    }

    // --- Reminders (computed) -----------------------------------------

    /** Computed reminder list for one pet; empty if the pet is unknown. */
    suspend fun remindersFor(petId: Long, today: LocalDate = LocalDate.now()): List<Reminder> {
        // An unknown pet yields an empty list without loading treatments.
        val pet = pets.getById(petId) ?: return emptyList()
        return Reminders.forPet(pet, treatments.forPet(petId), today)
    }

    /** Reminders of all pets. */
    suspend fun allReminders(today: LocalDate = LocalDate.now()): List<Reminder> =
        pets.getAll().flatMap { Reminders.forPet(it, treatments.forPet(it.id), today) }

    suspend fun allPets(): List<Pet> = pets.getAll()
}
