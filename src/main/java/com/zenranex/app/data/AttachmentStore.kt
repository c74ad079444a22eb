package com.zenranex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.OpenableColumns

import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.zenranex.app.data.entity.AttachmentKind

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies imported documents into app-private storage (files/documents) and
 * hands back relative file paths (InternalFiles.reference).
 *
 * Camera-taken files are re-encoded to JPEG (long edge ≤ 2560px) by the
 * finalize step. Picked files are copied as-is.
 */
object AttachmentStore {

    private const val DIR = "documents"
    private const val EXTENSION_LIMIT = 5
    private const val DOC_MAX_SIDE = 2560
    private const val JPEG_QUALITY = 85

    private fun dir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

    /**
     * Creates a file under files/documents for a camera capture and returns
     * it together with the FileProvider content URI that the capture writes
     * into. The caller passes the File to [finalizeCameraPhoto] after a
     * successful capture, which re-encodes it to JPEG.
     */
    fun newCameraTarget(context: Context): Pair<File, Uri> {
        val file = File(dir(context), "doc_${UUID.randomUUID()}.jpg")
        // Uses the same authority string as shareUri, so both resolve through one provider.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return file to uri
    }

    /**
     * Normalizes a file produced by [newCameraTarget]: downsamples so the
     * long edge ≤ 2560 px, rotates per Exif and re-encodes to JPEG quality
     * 85. Best-effort: if the capture produced nothing or decoding fails,
     * returns null.
     */
    suspend fun finalizeCameraPhoto(context: Context, file: File): StoredAttachment? =
        withContext(Dispatchers.IO) {
            runCatching {
                // A cancelled capture leaves an empty file behind. It is reported as null and left
                // in place.
                if (!file.exists() || file.length() == 0L) return@withContext null

                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Reads only the dimensions, without allocating pixels. If decoding fails,
                // outWidth and outHeight stay negative, so the check below rejects the file.
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
                if (longEdge <= 0) return@withContext null

                var sample = 1
                // Doubling keeps the sample a power of two, which is what BitmapFactory honours. A
                // 4032 px edge gives sample 2 (2016 px), and 6000 px gives sample 4 (1500 px), so
                // the result can land well under the limit.
                while (longEdge / sample > DOC_MAX_SIDE) sample *= 2

                val original = BitmapFactory.decodeFile(
                    file.absolutePath,
                    BitmapFactory.Options().apply { inSampleSize = sample }
                ) ?: return@withContext null

                // Exif has to be read before the file is overwritten further down. A missing tag
                // or a read failure counts as no rotation.
                val degrees = runCatching {
                    ExifInterface(file.absolutePath)
                        .rotationDegrees
                }.getOrDefault(0)
                val bitmap = if (degrees != 0) {
                    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
                    val rotated = Bitmap.createBitmap(
                        original, 0, 0, original.width, original.height, matrix, true
                    )
                    // createBitmap may hand back the source itself, so the original is only
                    // recycled when a new bitmap was made.
                    if (rotated != original) original.recycle()
                    rotated
                } else {
                    original
                }

                // Overwrites the capture in place. The rotation is baked into the pixels, and
                // compress writes no orientation tag, so viewers will not rotate the image a
                // second time.
                file.outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
                }
                bitmap.recycle()

                // sizeBytes is the size of the re-encoded file, not of the raw capture.
                StoredAttachment(
                    uri = InternalFiles.reference(context, file),
                    kind = AttachmentKind.PHOTO,
                    mimeType = "image/jpeg",
                    displayName = null,
                    sizeBytes = file.length()
                )
            }.getOrNull()
        }

    /**
     * Largest file the importer will copy into app storage. OpenableColumns.SIZE
     * is only a claim, so the copy itself is capped as well.
     */
    const val MAX_IMPORT_BYTES: Long = 25L * 1024 * 1024

    /**
     * Copies [source] into app storage as-is. Files over [MAX_IMPORT_BYTES]
     * are rejected; a partial copy that exceeds the cap is deleted. Returns
     * null when the URI cannot be read, is too large, or no file could be
     * written.
     */
    suspend fun importFrom(context: Context, source: Uri): StoredAttachment? =
        withContext(Dispatchers.IO) {
            runCatching {
                val resolver = context.contentResolver
                val mime = resolver.getType(source)
                val (displayName, size) = queryMeta(context, source)
                // Size 0 means the provider did not report one, so the file passes here. The copy
                // cap below still applies.
                if (size > MAX_IMPORT_BYTES) return@withContext null
                val ext = extensionFor(mime, displayName)
                val target = File(dir(context), "doc_${UUID.randomUUID()}.$ext")

                // A null stream returns before the target file is ever created; a copy that fails
                // partway deletes what it wrote.
                val written = try {
                    resolver.openInputStream(source)?.use { input ->
                        target.outputStream().use { output -> input.copyAtMost(output, MAX_IMPORT_BYTES) }
                    }
                } catch (e: Exception) {
                    target.delete()
                    throw e
                } ?: return@withContext null
                // With the cap at 25 MiB (26,214,400 bytes), a stream of exactly that length is
                // kept, and one byte more is rejected.
                if (written < 0) { // cap exceeded — drop the partial copy
                    target.delete()
                    return@withContext null
                }

                StoredAttachment(
                    uri = InternalFiles.reference(context, target),
                    kind = if (mime != null && mime.startsWith("image/")) AttachmentKind.PHOTO
                    else AttachmentKind.FILE,
                    mimeType = mime,
                    displayName = displayName,
                    sizeBytes = target.length()
                )
            }.getOrNull()
        }

    /** content:// URI for opening/sharing a stored relative path in an external app. */
    fun shareUri(context: Context, storedUri: String): Uri? {
        // getUriForFile throws for files outside the provider's configured roots, and that case
        // ends up as null here.
        return runCatching {
            InternalFiles.resolve(context, storedUri)?.let {
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    it
                )
            }
        }.getOrNull()
    }

    /** Best-effort removal of a stored file by the same reference that was returned from [importFrom]. */
    fun delete(context: Context, storedUri: String?) {
        val target = InternalFiles.resolve(context, storedUri) ?: return
        runCatching { target.delete() }
    }

    /**
     * Yields a null name and size 0 when the query fails, returns no row, or lacks the columns.
     */
    private fun queryMeta(context: Context, uri: Uri): Pair<String?, Long> {
        var name: String? = null
        var size = 0L
        runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
        }
        return name to size
    }

    @Throws(IOException::class)
    internal fun extensionFor(mime: String?, displayName: String?): String {
        return when {
            mime == "application/pdf" -> "pdf"
            mime?.startsWith("image/") == true -> "jpg"
            // Mime type wins over the name. For a name like "notes.Docx#", non-alphanumerics are
            // dropped and the result is lowercased to "docx". A suffix with no letters or digits,
            // such as "a.!!!", becomes "bin".
            displayName != null && displayName.substringAfterLast('.', "").isNotBlank() ->
                displayName.substringAfterLast('.').filter { it.isLetterOrDigit() }
                    .take(EXTENSION_LIMIT).lowercase().ifBlank { "bin" }
            else -> "bin"
        }
    }

    /** Copies at most [limit] bytes; returns the count written, or -1 when the stream is larger. */
    @Throws(IOException::class)
    internal fun InputStream.copyAtMost(output: OutputStream, limit: Long): Long {
        val buffer = ByteArray(8192)
        var total = 0L
        while (true) {
            val read = read(buffer)
            // -1 marks end of stream. 0 can only come from an empty buffer, and both are treated
            // as the end.
            if (read <= 0) break
            total += read
            // The check comes before the write, so at most limit bytes ever reach output.
            if (total > limit) return -1L
            output.write(buffer, 0, read)
        }
        return total
    }
}
