/*
 * Defines the Room table of files attached to health records. Deleting the parent record row
 * cascades to its attachments, and the embedded sync metadata is stored as columns of the same
 * row.
 */
package com.zenranex.app.data.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "attachments",
    foreignKeys = [ForeignKey(
        entity = HealthRecord::class, parentColumns = ["id"], childColumns = ["recordId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index(value = ["recordId"]), Index(value = ["petId"]), Index(value = ["uuid"], unique = true)],
)
data class Attachment(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val recordId: Long,
    val petId: Long,
    val uri: String,
    val kind: AttachmentKind = AttachmentKind.PHOTO,
    val mimeType: String? = null,
    val displayName: String? = null,
    val sizeBytes: Long = 0,
    val position: Int = 0,
    val addedAt: Long = System.currentTimeMillis(),
    @Embedded
    val sync: SyncMeta = SyncMeta(),
) {
    /**
     * PHOTO counts as an image whatever its mimeType; FILE counts only when mimeType starts with
     * image/, so a FILE with a null mimeType gives false.
     */
    val isImage: Boolean
        get() = kind == AttachmentKind.PHOTO || mimeType?.startsWith("image/") == true
}
