/*
 * Immutable value holding an attachment's uri, kind, optional MIME type, display name and byte
 * size.
 */
package com.zenranex.app.data

import com.zenranex.app.data.entity.AttachmentKind

data class StoredAttachment(
    val uri: String,
    val kind: AttachmentKind,
    val mimeType: String?,
    val displayName: String?,
    val sizeBytes: Long
)
