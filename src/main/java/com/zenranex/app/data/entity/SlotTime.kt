package com.zenranex.app.data.entity

import java.time.LocalTime

import ru.zalravik.shared.DoseSlot

/**
 * Время одного слота дня ([DoseSlot]).
 */
data class SlotTime(
    val slot: DoseSlot,
    val at: LocalTime,
    val updatedAt: Long = System.currentTimeMillis(),
    val dirty: Boolean = true,
    val serverUpdatedAt: String? = null,
)
