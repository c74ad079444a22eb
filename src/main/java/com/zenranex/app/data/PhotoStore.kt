package com.zenranex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Фото питомцев в приватном хранилище: files/photos/<sha256>.jpg. Имя файла —
 * хэш его содержимого, в записи питомца хранится только хэш.
 */
object PhotoStore {

    /** Длинная сторона фото, открытого для обрезки. */
    private const val EDIT_MAX_SIDE = 2048
    /** Сторона сохранённого квадрата. */
    private const val SQUARE_SIDE = 1024
    private const val JPEG_QUALITY = 90

    /** SHA-256 в 64 строчных hex-символах (см. [InternalFiles.isHash]). */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Кладёт [bytes] как есть в files/photos/<hash>.jpg и возвращает хэш. Файл с
     * тем же хэшем уже несёт те же байты и не переписывается.
     */
    fun store(context: Context, bytes: ByteArray): String {
        val hash = sha256(bytes)
        val target = InternalFiles.photoFile(context, hash)
        if (!target.exists()) {
            target.parentFile?.mkdirs()
            // Written beside the target and renamed, so a half-written file never carries the hash.
            val temp = File(target.parentFile, "$hash.tmp")
            temp.writeBytes(bytes)
            if (!temp.renameTo(target)) {
                temp.delete()
                error("Снимок не сохранён: $hash")
            }
        }
        return hash
    }

    /**
     * Открывает выбранный снимок для обрезки: уменьшает до [EDIT_MAX_SIDE] по
     * длинной стороне и поворачивает по Exif. null, если прочитать не удалось.
     */
    suspend fun loadForEditing(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
            if (longEdge <= 0) return@withContext null
            var sample = 1
            while (longEdge / sample > EDIT_MAX_SIDE) sample *= 2
            val decoded = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return@withContext null
            val degrees = runCatching {
                resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
            }.getOrDefault(0)
            if (degrees == 0) return@withContext decoded
            val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
            val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            if (rotated != decoded) decoded.recycle()
            rotated
        }.getOrNull()
    }

    /**
     * Сохраняет квадрат [side]×[side] из [bitmap] с левым верхним углом
     * ([left], [top]) как JPEG и возвращает его хэш; null при ошибке. Квадрат,
     * вышедший за края, прижимается к ним.
     */
    suspend fun saveSquare(context: Context, bitmap: Bitmap, left: Int, top: Int, side: Int): String? =
        withContext(Dispatchers.IO) {
            runCatching {
                val size = side.coerceAtMost(minOf(bitmap.width, bitmap.height))
                if (size <= 0) return@withContext null
                val x = left.coerceIn(0, bitmap.width - size)
                val y = top.coerceIn(0, bitmap.height - size)
                val crop = Bitmap.createBitmap(bitmap, x, y, size, size)
                val out = if (size > SQUARE_SIDE) Bitmap.createScaledBitmap(crop, SQUARE_SIDE, SQUARE_SIDE, true) else crop
                val bytes = java.io.ByteArrayOutputStream().use { stream ->
                    out.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
                    stream.toByteArray()
                }
                // The source stays with the caller, which recycles it; only our own copies go here.
                if (out != crop) out.recycle()
                if (crop != bitmap) crop.recycle()
                store(context, bytes)
            }.getOrNull()
        }

    /** Удаляет файл снимка по хэшу (или по прежнему имени файла); null — ничего. */
    fun delete(context: Context, hash: String?) {
        val file = InternalFiles.resolve(context, hash) ?: return
        runCatching { file.delete() }
    }
}
