package com.zenranex.app.data.sync

import android.content.Context
import android.util.Log
import com.zenranex.app.data.InternalFiles
import com.zenranex.app.data.PhotoStore
import com.zenranex.app.data.db.AppDatabase
import com.zenranex.app.data.net.Api
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import ru.zalravik.protocol.PhotoHashes

/**
 * File-private, so the same name in SyncEngine.kt does not clash.
 */
private const val TAG = "Sync"

/**
 * Обмен файлами снимков.
 *
 * Алгоритм простой, через проверку наличия:
 * - качаем то, чего НЕТ у нас, но на что ссылаются живые питомцы;
 * - заливаем то, чего вдруг нет на сервере.
 * Чья «новее» картинка, тут не спорим.
 */
class PhotoSync(
    private val db: AppDatabase,
    private val api: Api,
    private val context: Context,
) {

    /** Сколько снимков перетянуто в ту и в другую сторону. */
    data class Result(val uploaded: Int = 0, val downloaded: Int = 0)

    suspend fun run(): Result {
        val pets = db.petDao().allIncludingDeleted()
        /**
         * Deleted pets come back from the DAO but take part in neither direction.
         */
        val live = pets.filter { !it.sync.isDeleted }

        // 1. Скачиваем снимки, которых у нас нет.
        var downloaded = 0
        for (pet in live) {
            val hash = pet.photoHash
            // The hash doubles as the local file name, so values failing isHash are never used to
            // build a path.
            if (hash == null || !InternalFiles.isHash(hash)) continue
            if (InternalFiles.photoFile(context, hash).exists()) continue // уже есть — качать незачем
            if (download(pet.sync.uuid, hash)) downloaded++
        }

        // 2. Загружаем то, чего серверу не хватает: сначала спрашиваем у сервера список
        // недостающего, потом отправляем только его.
        val have = live.mapNotNull { pet ->
            val hash = pet.photoHash ?: return@mapNotNull null
            if (!InternalFiles.isHash(hash) || !InternalFiles.photoFile(context, hash).exists()) {
                return@mapNotNull null // файла у нас нет — нечего отправлять
            }
            pet.sync.uuid to hash
        }
        /**
         * With no local files to offer, the server is not asked at all.
         */
        if (have.isEmpty()) return Result(downloaded = downloaded)

        /**
         * A null answer means the server's list is unknown, so nothing is uploaded this run; the
         * download count is still returned.
         */
        val missing = missingOnServer(have.map { it.second }) ?: return Result(downloaded = downloaded)
        var uploaded = 0
        for ((petUuid, hash) in have) {
            if (hash in missing && upload(petUuid, hash)) uploaded++
        }
        return Result(uploaded = uploaded, downloaded = downloaded)
    }

    private suspend fun missingOnServer(hashes: List<String>): Set<String>? = try {
        val resp = api.client.post(api.url("/api/photos/missing")) {
            api.authorized(this)
            contentType(ContentType.Application.Json)
            // Several pets may share one photo, so each hash is asked about once.
            setBody(PhotoHashes(hashes.distinct()))
        }
        // Any status but 200 yields null rather than an empty set, since an empty set would mean
        // the server lacks nothing.
        if (resp.status != HttpStatusCode.OK) null
        else resp.body<PhotoHashes>().hashes.toSet()
    } catch (e: Throwable) {
        Log.w(TAG, "Не удалось спросить про снимки", e)
        null
    }

    /**
     * Returns false on a non-200 status, a hash mismatch or any exception; nothing is stored then,
     * so the next run tries again while the file is still absent.
     */
    private suspend fun download(petUuid: String, hash: String): Boolean = try {
        val resp = api.client.get(api.url("/api/pets/$petUuid/photo")) { api.authorized(this) }
        if (resp.status != HttpStatusCode.OK) {
            false // снимка не отдали — попробуем в следующий раз
        } else {
            val bytes = resp.readRawBytes()
            // Файл обязан совпасть с тем именем, с каким попросили. Иначе — чужой снимок под
            // нашим именем, и страница отрисует подмену, не узнав об этом.
            if (PhotoStore.sha256(bytes) == hash) {
                PhotoStore.store(context, bytes)
                true
            } else {
                Log.w(TAG, "Снимок не совпал с именем: ждали $hash, получили ${PhotoStore.sha256(bytes)}")
                false
            }
        }
    } catch (e: Throwable) {
        Log.w(TAG, "Снимок не забрался", e)
        false
    }

    private suspend fun upload(petUuid: String, hash: String): Boolean = try {
        // If the file disappears after the check in run, the read throws and the pet counts as not
        // uploaded.
        val bytes = InternalFiles.photoFile(context, hash).readBytes()
        val resp = api.client.post(api.url("/api/pets/$petUuid/photo")) {
            api.authorized(this)
            contentType(ContentType.Image.JPEG)
            setBody(bytes)
        }
        // Only 204 counts as a successful upload.
        resp.status == HttpStatusCode.NoContent
    } catch (e: Throwable) {
        Log.w(TAG, "Снимок не отправился", e)
        false
    }
}
