/*
 * Lists the attachment kinds, each carrying a display title string.
 */
package com.zenranex.app.data.entity

enum class AttachmentKind(val title: String) {
    PHOTO("Снимок"),
    FILE("Файл"),
}
