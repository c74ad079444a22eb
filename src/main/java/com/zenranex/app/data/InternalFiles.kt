package com.zenranex.app.data

import android.content.Context
import android.net.Uri

import java.io.File

/**
 * Resolves where an app-owned internal file lives, independent of how its
 * reference was originally stored. Three formats are accepted:
 *
 *  - current:   a path relative to files/ (e.g. "photos/<hash>.jpg");
 *  - legacy:    an absolute or "file://" path pointing into the same
 *               files/ tree;
 *  - historical: a bare 64-character lowercase hex hash of a photo stored
 *               under files/photos/.
 */
object InternalFiles {

    /** Directory for hash-named photos. */
    const val PHOTOS = "photos"

    private const val HASH_LENGTH = 64

    /** Relative reference to store for [file] under files/. */
    fun reference(context: Context, file: File): String =
        file.relativeTo(context.filesDir).path.replace(File.separatorChar, '/')

    /**
     * True for a bare 64-character lowercase-hex string. The character class
     * is [0-9a-f] only, so no '/', '.' or anything else can pass.
     */
    fun isHash(value: String?): Boolean =
        value != null &&
            value.length == HASH_LENGTH &&
            value.all { it in '0'..'9' || it in 'a'..'f' }

    /** File for a hash-named photo under files/photos/; the extension is always ".jpg". */
    fun photoFile(context: Context, hash: String): File =
        File(File(context.filesDir, PHOTOS), "$hash.jpg")

    /**
     * Resolves [stored] to an existing file, or null when it cannot be found
     * (missing file or unparsable reference).
     */
    fun resolve(context: Context, stored: String?): File? {
        val value = stored?.takeIf { it.isNotBlank() } ?: return null

        // Hashes are tried first and only ever map to photos/<hash>.jpg.
        if (isHash(value)) {
            return photoFile(context, value).takeIf { it.exists() }
        }

        val path = if (value.contains("://")) {
            // A bare absolute path contains no "://", so only actual URIs are parsed.
            runCatching { Uri.parse(value).path }.getOrNull()
        } else {
            value
        } ?: return null
        if (path.isBlank()) return null

        // Direct hit: absolute paths or paths relative to files/.
        val direct = if (path.startsWith("/")) File(path) else File(context.filesDir, path)
        // A relative path is checked against files/ only.
        if (direct.exists()) return direct

        // An absolute path may carry a different mount point. Everything
        // after the first "/files/" is looked up in this app's files/ tree.
        val marker = path.indexOf("/files/")
        if (marker < 0) return null
        val remainder = path.substring(marker + "/files/".length)
        // A path ending in "/files/" would otherwise resolve to files/ itself.
        if (remainder.isBlank()) return null
        return File(context.filesDir, remainder).takeIf { it.exists() }
    }
}
