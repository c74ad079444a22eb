package com.zenranex.app.data.sync

import android.util.Log
import com.zenranex.app.data.db.AppDatabase
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.net.Api
import com.zenranex.app.data.repo.PetRepository
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import ru.zalravik.protocol.SyncBundle
import ru.zalravik.protocol.SyncProtocol
import ru.zalravik.protocol.SyncPull
import ru.zalravik.protocol.SyncPushResult
import ru.zalravik.protocol.SyncRejection

private const val TAG = "Sync"

/**
 * Nulls are dropped: name "Rex" with breed null gives "Rex", not "Rex, null".
 */
val Pet.shortLabel: String
    get() = listOfNotNull(name, breed).joinToString(", ")

class SyncEngine(
    private val db: AppDatabase,
    private val api: Api,
    private val state: SyncState,
    private val photos: PhotoSync,
    private val repository: PetRepository,
) {
    /**
     * Written in noteProblem and read later in exchange, possibly on another thread.
     */
    @Volatile
    private var lastProblem: String? = null

    suspend fun sync(): SyncOutcome {
        if (api.tokenMissing()) return SyncOutcome.NotSignedIn
        // Cleared here so a message from an earlier sync is never reported for this one.
        lastProblem = null
        return runCatching { exchange() }.getOrElse {
            // Скрываем текст ошибки от пользователя (в логе он остаётся).
            Log.w(TAG, "Обмен не удался", it)
            SyncOutcome.Failed("Не удалось связаться с сервером")
        }
    }

    /** Пишет причину отказа и в результат (видит пользователь), и в лог. */
    private suspend fun noteProblem(step: String, response: HttpResponse) {
        // A failure to read the body is ignored, and at most 200 characters of it go to the log;
        // only the status code reaches the user.
        val body = runCatching { response.bodyAsText().take(200) }.getOrNull().orEmpty()
        lastProblem = "Не удалось $step: сервер ответил ${response.status.value}"
        Log.w(TAG, "$lastProblem. $body")
    }

    private suspend fun exchange(): SyncOutcome {
        state.resetIfAppLearnedNewFields()
        // Сначала забираем всё, что изменилось на сервере.
        val pulled = pull(state.lastSyncAt) ?: return SyncOutcome.Failed(lastProblem ?: "Сервер не ответил")

        // Ищем дубли имён среди пришедших питомцев. Если они есть, выходим
        // до записи чего бы то ни было в локальную БД.
        if (!state.namesReconciled) {
            val incoming = pulled.changes.pets.map { it.uuid to it.name }
            val clashes = findNameClashes(incoming)
            // Returning here happens before Apply and before lastSyncAt moves, so the local
            // database is untouched and the next sync pulls the same changes again.
            if (clashes.isNotEmpty()) return SyncOutcome.NeedsNames(clashes)
            // Нет дублей — считаем проверенным.
            state.namesReconciled = true
        }

        val clock = Clock.offset(pulled.now)
        val clockNote = clock.takeIf { Clock.worthWarning(it) }?.let { Clock.describe(it) }

        val applied = Apply(db).run(pulled.changes)
        // The mark advances only after Apply has run without throwing; an exception leaves the old
        // mark, and the same changes are pulled again next time.
        state.lastSyncAt = pulled.now

        // Сервер сообщил, к каким питомцам сейчас есть доступ: питомцев,
        // к которым доступ отозван, убираем с телефона.
        val visible = pulled.visiblePets
        if (visible != null) {
            val removed = repository.forgetRevokedPets(visible)
            if (removed > 0) Log.i(TAG, "Доступ отозван, убрано питомцев: $removed")

            // Появился доступ к питомцу, которого у нас нет, — забираем всё
            // заново, без отметки прошлого обмена.
            if (repository.hasUnknownPets(visible)) {
                Log.i(TAG, "Появился доступ к незнакомому питомцу — забираем всё заново")
                // The mark is cleared before the full pull, so if that pull fails, the next sync
                // still starts from scratch instead of skipping the newly visible pet's history.
                state.lastSyncAt = null
                pull(since = null)?.let {
                    Apply(db).run(it.changes)
                    state.lastSyncAt = it.now
                }
            }
        }

        val out = Collect(db).run()
        // With nothing to send, the push and the second pull are skipped, so restored is always 0
        // here.
        if (out.isEmpty) {
            // Нечего отправить, но вложения всё ещё могут ждать.
            val photoResult = photos.run()
            // Set only on successful paths; every failure return leaves the previous value.
            state.lastSuccessMillis = System.currentTimeMillis()
            return SyncOutcome.Ok(
                received = photoResult.downloaded + applied.written,
                sent = photoResult.uploaded,
                keptLocal = applied.keptLocal,
                replacedLocal = applied.replacedLocal,
                refusedDeletions = 0,
                clockWarning = clockNote,
            )
        }

        val result = push(out) ?: return SyncOutcome.Failed(lastProblem ?: "Сервер не принял данные")

        if (result.rejected.isNotEmpty()) {
            Log.w(
                TAG,
                "Отвергнуто записей: ${result.rejected.size}; первая — ${result.rejected.first().reason}",
            )
        }

        // Сервер мог отказаться удалить записи — возвращаем их на место.
        val restored = restoreRefusedDeletions(result.rejected)

        // A second pull after the push picks up whatever the server changed while accepting it.
        // Its result is not counted in the outcome totals.
        pull(since = state.lastSyncAt)?.let {
            Apply(db).run(it.changes)
            state.lastSyncAt = it.now
        }
        val photoResult = photos.run()

        state.lastSuccessMillis = System.currentTimeMillis()
        return SyncOutcome.Ok(
            received = applied.written + photoResult.downloaded,
            sent = photoResult.uploaded + result.applied,
            keptLocal = applied.keptLocal,
            replacedLocal = applied.replacedLocal,
            refusedDeletions = restored,
            clockWarning = clockNote,
        )
    }

    /**
     * Возвращает локально удалённые записи, удаление которых сервер отверг.
     * Возвращает число восстановленных записей.
     */
    private suspend fun restoreRefusedDeletions(rejected: List<SyncRejection>): Int {
        if (rejected.isEmpty()) return 0
        var restored = 0
        for (rejection in rejected) {
            val record = db.recordDao().byUuid(rejection.uuid) ?: continue
            if (record.sync.deletedAt == null) continue // уже снова живое
            db.recordDao().update(
                record.copy(
                    sync = record.sync.copy(serverUpdatedAt = null, deletedAt = null),
                ),
            )
            restored++
        }
        if (restored > 0) Log.w(TAG, "Возвращено записей после отказа удалить: $restored")
        return restored
    }

    /**
     * Ищет среди пришедших питомцев тех, чьё имя совпадает — без учёта
     * регистра и пробелов по краям — с локальным, ещё не синхронизированным
     * (serverUpdatedAt == null) и не удалённым питомцем с другим uuid.
     */
    private suspend fun findNameClashes(incoming: List<Pair<String, String>>): List<NameClash> {
        // An empty pull or an absence of unsynced local pets cannot produce clashes, so the
        // database is not scanned.
        if (incoming.isEmpty()) return emptyList()
        val localFresh = db.petDao().allIncludingDeleted()
            .filter { it.sync.serverUpdatedAt == null && !it.sync.isDeleted }
        if (localFresh.isEmpty()) return emptyList()
        // Keys are trimmed and lowercased, so " Murka " and "murka" fall into one group.
        val localByName = localFresh.groupBy { it.name.trim().lowercase() }
        return incoming.mapNotNull { (serverUuid, serverName) ->
            val key = serverName.trim().lowercase()
            // A local pet that already carries the server uuid is the same pet, not a clash, so
            // only a different uuid counts.
            val match = localByName[key]?.firstOrNull { it.sync.uuid != serverUuid } ?: return@mapNotNull null
            NameClash(
                localPetId = match.id,
                localName = match.name,
                serverUuid = serverUuid,
                serverName = serverName,
            )
        }
    }

    /**
     * Применяет выбор объединения: локальному питомцу присваивается
     * серверный uuid.
     */
    suspend fun mergePets(localPetId: Long, serverUuid: String) {
        val local = db.petDao().allIncludingDeleted().find { it.id == localPetId } ?: return
        // The pet is searched among deleted ones too, and clearing deletedAt makes the merged pet
        // live again. Marked clean, so the next pull writes the account's details over it.
        db.petDao().update(local.copy(sync = local.sync.copy(uuid = serverUuid, deletedAt = null, dirty = false)))
    }

    /**
     * Пользователь решил, что это разные питомцы с одинаковым именем:
     * локальный питомец получает новое имя.
     */
    suspend fun renameLocal(localPetId: Long, name: String) {
        val local = db.petDao().allIncludingDeleted().find { it.id == localPetId } ?: return
        db.petDao().update(local.copy(name = name.trim(), sync = local.sync.touched()))
    }

    /** Пользователь ответил на все вопросы — больше не спрашиваем. */
    fun namesResolved() {
        state.namesReconciled = true
    }

    private suspend fun pull(since: String?): SyncPull? {
        val url = api.url("/api/sync") + (since?.let { "?since=$it" } ?: "")
        val response = api.client.get(url) {
            api.authorized(this)
            header(SyncProtocol.HEADER, SyncProtocol.VERSION)
        }
        // When this returns true, noteProblem is not called, so exchange falls back to its own
        // default message.
        if (api.forgetIfRejected(response)) return null
        if (response.status != HttpStatusCode.OK) {
            noteProblem("забрать", response)
            return null
        }
        return response.body()
    }

    private suspend fun push(bundle: SyncBundle): SyncPushResult? {
        val response = api.client.post(api.url("/api/sync")) {
            api.authorized(this)
            header(SyncProtocol.HEADER, SyncProtocol.VERSION)
            contentType(ContentType.Application.Json)
            setBody(bundle)
        }
        if (api.forgetIfRejected(response)) return null
        if (response.status != HttpStatusCode.OK) {
            noteProblem("отдать", response)
            return null
        }
        return response.body()
    }

    private companion object {
        const val TAG = "Sync"
    }
}
