/*
 * Stores one metric set per pet as a comma-separated key string, deleted with its pet through the
 * cascading foreign key. of writes the keys of a MetricType list, and list re-parses the string on
 * every access.
 */
package com.zenranex.app.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import ru.zalravik.shared.MetricType

/**
 * Набор метрик на доске питомца. Хранится компактно — списком ключей [MetricType]
 * через запятую.
 */
@Entity(
    tableName = "dashboards",
    foreignKeys = [ForeignKey(
        entity = Pet::class, parentColumns = ["id"], childColumns = ["petId"],
        onDelete = ForeignKey.CASCADE,
    )],
)
data class PetDashboard(
    @PrimaryKey
    val petId: Long,
    /** Ключи метрик через запятую. */
    val metrics: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = true,
    val serverUpdatedAt: String? = null,
) {

    val list: List<MetricType>
        get() = parse(metrics)

    companion object {
        fun of(petId: Long, metrics: List<MetricType>) = PetDashboard(
            petId = petId,
            metrics = metrics.joinToString(",") { it.key },
        )

        // Pieces for which fromKey returns null are dropped, and duplicates keep only their first
        // occurrence.
        fun parse(stored: String): List<MetricType> =
            stored.split(',').mapNotNull { MetricType.fromKey(it.trim()) }.distinct()
    }
}
