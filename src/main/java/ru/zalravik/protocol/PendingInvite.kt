package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/** Приглашение, ждущее принятия. */
@Serializable
data class PendingInvite(
    val id: Long,
    val petName: String,
    val code: String,
    val invitedBy: String? = null,
)
