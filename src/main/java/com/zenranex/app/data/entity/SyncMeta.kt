/*
 * Immutable sync state. touched and deleted return copies stamped with a local time and marked
 * dirty, while synced clears dirty and stores the server's timestamp string.
 */
package com.zenranex.app.data.entity

import java.util.UUID

/** Sync metadata and soft-delete marker. */
data class SyncMeta(
    val uuid: String = UUID.randomUUID().toString(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null,
    val dirty: Boolean = true,
    /** Server `updatedAt`, set by [synced]. */
    val serverUpdatedAt: String? = null
) {
    fun touched(now: Long = System.currentTimeMillis()) = copy(
        updatedAt = now,
        dirty = true
    )

    /**
     * Leaves updatedAt unchanged, so the local and server timestamps are kept separately.
     */
    fun synced(serverUpdatedAt: String) = copy(
        dirty = false,
        serverUpdatedAt = serverUpdatedAt
    )

    /**
     * Both timestamps get the same instant; the record is only flagged, not removed.
     */
    fun deleted(now: Long = System.currentTimeMillis()) = copy(
        updatedAt = now,
        deletedAt = now,
        dirty = true
    )

    /**
     * No method here clears deletedAt, so a deleted record stays deleted after synced.
     */
    val isDeleted: Boolean get() = deletedAt != null
}
