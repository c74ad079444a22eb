/*
 * Serializable push reply giving an applied count and a list of rejections.
 */
package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * rejected defaults to an empty list, so decoding accepts input that omits it.
 */
@Serializable
data class SyncPushResult(
    val applied: Int,
    val now: String,
    val rejected: List<SyncRejection> = emptyList(),
)
