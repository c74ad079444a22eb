package com.zenranex.app.data.entity

data class Attachment(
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
    val sync: SyncMeta = SyncMeta(),
) {
    /**
     * A FILE whose mimeType starts with "image/" also counts as an image. A FILE with a null
     * mimeType never does.
     */
    val isImage: Boolean
        get() = kind == AttachmentKind.PHOTO || mimeType?.startsWith("image/") == true
}
