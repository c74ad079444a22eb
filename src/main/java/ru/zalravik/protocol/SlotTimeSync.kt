package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/** JSON-форма данных `slotTimeSync`. */
@Serializable
data class SlotTimeSync(
    val slot: String,
    val at: String,
    val updatedAt: String,
    val baseUpdatedAt: String? = null,
)
