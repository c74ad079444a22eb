package com.zenranex.app.data

import com.zenranex.app.data.dao.HealthRecordDao
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.SyncMeta
import ru.zalravik.shared.FieldSplit
import ru.zalravik.shared.MetricType

/**
 * Moves the first value of combined pulse/pressure records into a record of its own.
 * The new record's uuid is derived from the source uuid and the destination metric key,
 * so an already existing target record is not inserted again. A source record left with
 * no own values and no note is tombstoned.
 */
object PulseSplit {

    suspend fun run(records: HealthRecordDao, now: Long): Int {
        // Runs before the split, so records stripped in the loop are tombstoned there and not
        // counted twice.
        val vacated = removeEmptied(records, now)

        val combined = records.withValue1(MetricType.PULSE_BP)
        if (combined.isEmpty()) return vacated

        var split = 0
        for (old in combined) {
            val destination = FieldSplit.destinationOf(MetricType.PULSE_BP, 1) ?: return split + vacated
            val pulse = old.value1 ?: continue

            // The uuid is derived deterministically, so a rerun finds the child already present
            // and does not insert it again.
            val childUuid = FieldSplit.splitUuid(old.sync.uuid, destination.metric.key)
            if (records.byUuid(childUuid) == null) {
                records.insert(
                    HealthRecord(
                        petId = old.petId,
                        metric = destination.metric,
                        timestamp = old.timestamp,
                        note = old.note,
                        sync = SyncMeta(childUuid, old.sync.updatedAt, dirty = true)
                    ).withValueAt(destination.slot, pulse)
                )
            }

            // Touching the sync time marks the stripped source as changed for sync.
            val stripped = old.copy(value1 = null, sync = old.sync.touched(now))
            // A source keeps living only while some own value or a non-blank note remains;
            // otherwise it is tombstoned.
            val holdsData = MetricType.PULSE_BP.anyOwnFilled(stripped.textValue) { stripped.valueAt(it) } ||
                    !stripped.note.isNullOrBlank()

            if (holdsData) records.update(stripped) else records.update(stripped.copy(sync = stripped.sync.deleted(now)))
            // Counted even when the child already existed.
            split++
        }

        return split + vacated
    }

    /**
     * Tombstones live pulse records that hold no values (no own value, no text, no note). A
     * record without value1 that still holds pressure stays.
     */
    private suspend fun removeEmptied(records: HealthRecordDao, now: Long): Int {
        val vacated = records.valueless(MetricType.PULSE_BP).filter {
            !it.sync.isDeleted && !MetricType.PULSE_BP.anyOwnFilled(it.textValue) { slot -> it.valueAt(slot) } &&
                it.note.isNullOrBlank()
        }
        vacated.forEach { records.update(it.copy(sync = it.sync.deleted(now))) }
        return vacated.size
    }
}
