package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/**
 * Снимок состояния шаринга: приглашения, выданные доступы и передача.
 */
@Serializable
data class ShareState(
    val invitations: List<InvitationView> = emptyList(),
    val grants: List<GrantView> = emptyList(),
    val transfer: TransferView? = null,
) {
    /**
     * True only when all three parts are absent; one grant alone makes it false.
     */
    val isEmpty: Boolean get() = invitations.isEmpty() && grants.isEmpty() && transfer == null
}
