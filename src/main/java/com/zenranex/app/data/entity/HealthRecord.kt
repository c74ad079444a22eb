/*
 * Defines the Room table of timestamped metric readings per pet, which are deleted with their pet
 * by cascade. Three numeric slots plus text hold a reading, and valueAt and withValueAt reach the
 * numeric slots by number.
 */
package com.zenranex.app.data.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import ru.zalravik.shared.MetricType

@Entity(
    tableName = "records",
    foreignKeys = [ForeignKey(
        entity = Pet::class, parentColumns = ["id"], childColumns = ["petId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index(value = ["petId", "metric", "timestamp"]), Index(value = ["uuid"], unique = true)],
)
data class HealthRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val petId: Long,
    val metric: MetricType,
    val timestamp: Long,
    val value1: Double? = null,
    val value2: Double? = null,
    val value3: Double? = null,
    val textValue: String? = null,
    val note: String? = null,
    val author: String? = null,
    @Embedded
    val sync: SyncMeta = SyncMeta(),
) {
    /**
     * Slots are numbered from 1, so any other number, such as 0 or 4, yields null.
     */
    fun valueAt(slot: Int): Double? = when (slot) {
        1 -> value1; 2 -> value2; 3 -> value3; else -> null
    }

    /**
     * Returns a copy with one slot replaced; an out-of-range slot returns this record unchanged.
     */
    fun withValueAt(slot: Int, v: Double?): HealthRecord = when (slot) {
        1 -> copy(value1 = v)
        2 -> copy(value2 = v)
        3 -> copy(value3 = v)
        else -> this
    }
}
