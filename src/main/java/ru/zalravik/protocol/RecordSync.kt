/*
 * Carries one timestamped measurement record, identified by uuid and petUuid, with up to three
 * numeric values, a text value and optional deletion time.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats each defaulted property as optional, so input may omit them,
 * while missing uuid, petUuid, metric, measuredAt or updatedAt fails decoding.
 */
@Serializable
data class RecordSync(
    val uuid: String,
    val petUuid: String,
    val metric: String,
    val measuredAt: String,

    val value1: Double? = null,
    val value2: Double? = null,
    val value3: Double? = null,
    val textValue: String? = null,

    val note: String? = null,
    val author: String? = null,

    val updatedAt: String,
    val deletedAt: String? = null,
    val baseUpdatedAt: String? = null,
)
