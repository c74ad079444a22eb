package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * A digest of everything pending for the user.
 */
@Serializable
data class InboxView(
    val invitations: List<PendingInvite> = emptyList(),
    val clockNotices: List<String> = emptyList(),
    val transfers: List<TransferView> = emptyList(),
)
