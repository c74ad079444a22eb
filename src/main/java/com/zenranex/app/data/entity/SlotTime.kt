package com.zenranex.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalTime

import ru.zalravik.shared.DoseSlot

/**
 * Время одного слота дня ([DoseSlot]).
 */
@Entity(tableName = "slot_times")
data class SlotTime(
    @PrimaryKey
    val slot: DoseSlot,
    val at: LocalTime,
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = true,
    val serverUpdatedAt: String? = null,
)
