package com.zenranex.app.data.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns

import java.io.ByteArrayOutputStream

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.zalravik.shared.Feedback

/**
 * Файл к жалобе: приём и чистка перед загрузкой.
 * PDF проверяется и уходит как есть, снимки перекодируются в JPEG.
 */
object FeedbackAttachments {

    /** Готовый к загрузке файл. */
    data class Prepared(val kind: Feedback.Kind, val name: String, val bytes: ByteArray)

    sealed interface Result {
        data class Ok(val prepared: Prepared) : Result
        /** Причина для баннера; файл в приложение не попал. */
        data class Rejected(val reason: String) : Result
    }

    /**
     * Потолок для чтения сырого файла; точные размеры проверяет [Feedback].
     */
    private const val READ_LIMIT = 40 * 1024 * 1024

    /**
     * Читает выбранный документ и готовит его к загрузке.
     * Имя файла берётся у провайдера.
     */
    suspend fun prepare(context: Context, uri: Uri): Result = withContext(Dispatchers.IO) {
        // Can be null. prepareBytes accepts a missing name.
        val name = context.displayName(uri)
        // A null stream, a read error or an oversized file all end as the same Rejected result.
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(64 * 1024)
                var read = input.read(buffer)
                while (read >= 0) {
                    out.write(buffer, 0, read)
                    // Stop once past the limit instead of reading the whole stream. The copy then
                    // exceeds the limit by at most one buffer, and takeIf rejects it.
                    if (out.size() > READ_LIMIT) break
                    read = input.read(buffer)
                }
                out.toByteArray().takeIf { it.size <= READ_LIMIT }
            }
        }.getOrNull()
            ?: return@withContext Result.Rejected("Файл не прочитать или он слишком велик")
        prepareBytes(bytes, name)
    }

    /** Часть без ContentResolver. */
    fun prepareBytes(bytes: ByteArray, name: String?): Result {
        if (bytes.isEmpty()) return Result.Rejected("Файл пустой")

        // PDF is recognised first. Anything else must pass the image check.
        if (Feedback.kindOf(bytes) == Feedback.Kind.PDF) {
            // Сначала размер, потом содержимое.
            Feedback.sizeProblem(Feedback.Kind.PDF, bytes.size.toLong())?.let { problem ->
                return Result.Rejected(
                    "$problem. Пришлите файл поменьше или снимок нужной страницы",
                )
            }
            // PDF уходит как есть, без перекодирования.
            Feedback.pdfProblem(bytes)?.let { return Result.Rejected(it) }
            return Result.Ok(Prepared(Feedback.Kind.PDF, Feedback.cleanName(name, Feedback.Kind.PDF), bytes))
        }
        if (!bytes.isImage()) {
            return Result.Rejected("Можно приложить только PDF или снимок")
        }
        // Любой снимок (JPEG, PNG, WebP) уходит как JPEG; размер проверяем
        // по перекодированному результату.
        val jpeg = reencode(bytes) ?: return Result.Rejected("Снимок не читается")
        Feedback.sizeProblem(Feedback.Kind.JPG, jpeg.size.toLong())?.let { return Result.Rejected(it) }
        // Исходное расширение отбрасываем: файл уже JPEG.
        val renamed = name?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
        return Result.Ok(Prepared(Feedback.Kind.JPG, Feedback.cleanName(renamed, Feedback.Kind.JPG), jpeg))
    }

    private fun ByteArray.isImage(): Boolean {
        if (Feedback.kindOf(this) == Feedback.Kind.JPG) return true
        val magic = String(this, 0, minOf(12, size), Charsets.ISO_8859_1)
        // size > 4 keeps substring(1, 4) within the decoded prefix.
        if (size > 4 && this[0] == 0x89.toByte() && magic.substring(1, 4) == "PNG") return true
        // WebP is "RIFF", then four length bytes, then "WEBP".
        if (magic.length >= 12 && magic.startsWith("RIFF") && magic.substring(8, 12) == "WEBP") {
            return true
        }
        return false
    }

    /**
     * Вписывает кадр в 2560 px по длинной стороне и перекодирует в JPEG
     * (EXIF при этом не переносится).
     */
    fun reencode(bytes: ByteArray): ByteArray? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds pass allocates no pixels. Undecodable data leaves the sizes non-positive.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Грубое уменьшение степенью двойки ещё при декодировании.
        var sample = 1
        // Halve the sample while the halved long side stays at least 2560, so the decode never
        // drops below the target. For example, 8000 px gives sample 2 and a 4000 px decode, and
        // the exact scale below brings that to 2560.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2560) {
            sample *= 2
        }
        val bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        val longEdge = max(bitmap.width, bitmap.height)
        // Capped at 1 so small images are not enlarged. For example, 4000×3000 gives 0.64 and
        // 2560×1920.
        val scale = minOf(1f, 2560f / longEdge)
        // Very thin frames could round to 0, and createBitmap needs positive sizes.
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        // PNG с прозрачностью в JPEG превратится в чёрные углы —
        // подкладываем белый до рендера.
        val rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rendered)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), 0f, 0f, null)
        ByteArrayOutputStream().use { out ->
            rendered.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            out.toByteArray()
        }
    }.getOrNull()

    /** Качество JPEG при перекодировании. */
    private const val JPEG_QUALITY = 88

    /** Имя файла из ContentResolver. */
    private fun Context.displayName(uri: Uri): String? = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
    }.getOrNull()
}
