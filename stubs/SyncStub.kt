// Stands for: the server's sync store and its endpoints: GET/POST /api/sync (rows kept per pet,
// the conflict rule, what changed since a cursor, which pets the user sees) and the pet photos
// kept by hash (POST /api/photos/missing, GET/POST /api/pets/{uuid}/photo).
package com.zenranex.stubs

import com.zenranex.app.data.net.Problem
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray
import java.security.MessageDigest
import java.time.Instant
import ru.zalravik.protocol.DashboardSync
import ru.zalravik.protocol.IntakeSync
import ru.zalravik.protocol.MedicationSync
import ru.zalravik.protocol.PetSync
import ru.zalravik.protocol.PhotoHashes
import ru.zalravik.protocol.RecordSync
import ru.zalravik.protocol.SlotTimeSync
import ru.zalravik.protocol.SyncBundle
import ru.zalravik.protocol.SyncProtocol
import ru.zalravik.protocol.SyncPull
import ru.zalravik.protocol.SyncPushResult
import ru.zalravik.protocol.SyncRejection
import ru.zalravik.protocol.TreatmentSync

/** A row as the server keeps it, with the server time it was last written (the pull cursor). */
class Stored<T>(val wire: T, val stamp: Long)

/** A pet, its owner's e-mail and the server time it was last written. */
class StoredPet(val wire: PetSync, val owner: String, val stamp: Long) {
    /** The pet as [email] sees it: `owner` and `sharedBy` are per viewer. */
    fun viewFor(email: String) = wire.copy(owner = owner == email, sharedBy = owner.takeIf { it != email })
}

/**
 * Everything synced, for all accounts. Its methods lock this object; code elsewhere that
 * changes it (e.g. sharing adding a grant) does so in `synchronized(stub.data)`.
 */
class SyncData {
    val pets = HashMap<String, StoredPet>()
    val records = HashMap<String, Stored<RecordSync>>()
    val medications = HashMap<String, Stored<MedicationSync>>()
    val intakes = HashMap<String, Stored<IntakeSync>>()
    val treatments = HashMap<String, Stored<TreatmentSync>>()
    /** By pet uuid: one dashboard per pet. */
    val dashboards = HashMap<String, Stored<DashboardSync>>()
    /** By (e-mail, slot): dose times belong to the account. */
    val slotTimes = HashMap<Pair<String, String>, Stored<SlotTimeSync>>()
    /** Who else sees a pet: pet uuid -> e-mails. */
    val grants = HashMap<String, MutableSet<String>>()
    /** Photo files by SHA-256 (64 lowercase hex). */
    val photos = HashMap<String, ByteArray>()

    private var clock = 0L

    /** Server time in ms, strictly increasing: every write and every pull's `now` has its own. */
    @Synchronized
    fun tick(): Long {
        clock = maxOf(System.currentTimeMillis(), clock + 1)
        return clock
    }

    @Synchronized
    fun canSee(petUuid: String, email: String): Boolean {
        val pet = pets[petUuid] ?: return false
        return pet.owner == email || email in grants[petUuid].orEmpty()
    }

    /** What [email] may see that was written after [since] (ms; null: everything). */
    @Synchronized
    fun pull(email: String, since: Long?): SyncPull {
        val now = tick()
        val after = since ?: Long.MIN_VALUE
        val visible = pets.values.filter { canSee(it.wire.uuid, email) }
        val uuids = visible.map { it.wire.uuid }.toSet()
        fun <T> Map<*, Stored<T>>.fresh(petOf: (T) -> String) =
            values.filter { it.stamp > after && petOf(it.wire) in uuids }.map { it.wire }
        val changes = SyncBundle(
            pets = visible.filter { it.stamp > after }.map { it.viewFor(email) },
            records = records.fresh { it.petUuid },
            medications = medications.fresh { it.petUuid },
            intakes = intakes.fresh { it.petUuid },
            treatments = treatments.fresh { it.petUuid },
            dashboards = dashboards.fresh { it.petUuid },
            slotTimes = slotTimes.filter { it.key.first == email && it.value.stamp > after }.map { it.value.wire },
        )
        val live = visible.filter { it.wire.deletedAt == null }.map { it.wire.uuid }
        return SyncPull(changes, Instant.ofEpochMilli(now).toString(), live)
    }

    /**
     * Stores what [email] pushed. A row is refused when its pet is not visible to the user, when
     * the server holds a newer edit of it (conflict), or when it deletes a record that neither
     * the pet's owner nor the record's author pushes.
     */
    @Synchronized
    fun push(email: String, bundle: SyncBundle): SyncPushResult {
        val rejected = mutableListOf<SyncRejection>()
        var applied = 0
        fun refused(uuid: String, reason: String, conflict: Boolean = false): Boolean {
            rejected += SyncRejection(uuid, reason, conflict)
            return true
        }
        fun blocked(uuid: String, petUuid: String, stored: String?, incoming: String): Boolean = when {
            !canSee(petUuid, email) -> refused(uuid, "Нет доступа к питомцу")
            stored != null && newer(stored, incoming) -> refused(uuid, "На сервере правка новее", conflict = true)
            else -> false
        }
        fun <T> put(table: HashMap<String, Stored<T>>, key: String, wire: T) {
            table[key] = Stored(wire, tick())
            applied++
        }

        bundle.pets.forEach { w ->
            val old = pets[w.uuid]
            if (old != null && blocked(w.uuid, w.uuid, old.wire.updatedAt, w.updatedAt)) return@forEach
            pets[w.uuid] = StoredPet(w.copy(owner = true, sharedBy = null, baseUpdatedAt = null), old?.owner ?: email, tick())
            applied++
        }
        bundle.records.forEach { w ->
            val old = records[w.uuid]
            if (blocked(w.uuid, w.petUuid, old?.wire?.updatedAt, w.updatedAt)) return@forEach
            val author = old?.wire?.author ?: email
            val deletes = w.deletedAt != null && old != null && old.wire.deletedAt == null
            if (deletes && email != author && email != pets.getValue(w.petUuid).owner) {
                refused(w.uuid, "Стереть чужую запись может только владелец питомца или тот, кто её внёс")
                return@forEach
            }
            put(records, w.uuid, w.copy(author = author, baseUpdatedAt = null))
        }
        bundle.medications.forEach { w ->
            if (blocked(w.uuid, w.petUuid, medications[w.uuid]?.wire?.updatedAt, w.updatedAt)) return@forEach
            put(medications, w.uuid, w.copy(baseUpdatedAt = null))
        }
        bundle.intakes.forEach { w ->
            if (blocked(w.uuid, w.petUuid, intakes[w.uuid]?.wire?.updatedAt, w.updatedAt)) return@forEach
            put(intakes, w.uuid, w.copy(baseUpdatedAt = null))
        }
        bundle.treatments.forEach { w ->
            if (blocked(w.uuid, w.petUuid, treatments[w.uuid]?.wire?.updatedAt, w.updatedAt)) return@forEach
            put(treatments, w.uuid, w.copy(baseUpdatedAt = null))
        }
        bundle.dashboards.forEach { w ->
            if (blocked(w.petUuid, w.petUuid, dashboards[w.petUuid]?.wire?.updatedAt, w.updatedAt)) return@forEach
            put(dashboards, w.petUuid, w.copy(baseUpdatedAt = null))
        }
        bundle.slotTimes.forEach { w ->
            val old = slotTimes[email to w.slot]
            if (old != null && newer(old.wire.updatedAt, w.updatedAt)) {
                refused(w.slot, "На сервере правка новее", conflict = true)
                return@forEach
            }
            slotTimes[email to w.slot] = Stored(w.copy(baseUpdatedAt = null), tick())
            applied++
        }
        return SyncPushResult(applied, Instant.ofEpochMilli(tick()).toString(), rejected)
    }

    /** The photo of a pet [email] sees, if the server has its file. */
    @Synchronized
    fun photoOf(petUuid: String, email: String): ByteArray? =
        if (canSee(petUuid, email)) pets[petUuid]?.wire?.photoHash?.let { photos[it] } else null

    @Synchronized
    fun missing(hashes: List<String>): List<String> = hashes.filter { it !in photos }

    @Synchronized
    fun keepPhoto(bytes: ByteArray) {
        photos[sha256(bytes)] = bytes
    }

    private fun newer(stored: String, incoming: String): Boolean =
        runCatching { Instant.parse(stored) > Instant.parse(incoming) }.getOrDefault(false)

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/** The client states its wire version in a header; one older than the minimum is refused. */
private suspend fun protocolOk(call: ApplicationCall): Boolean {
    val version = call.request.headers[SyncProtocol.HEADER]?.toIntOrNull()
    if (version != null && version >= SyncProtocol.MINIMUM) return true
    call.respond(HttpStatusCode.BadRequest, Problem("Обновите приложение"))
    return false
}

fun Route.syncRoutes(stub: StubServer) {
    get("/api/sync") {
        val email = stub.account(call) ?: return@get
        if (!protocolOk(call)) return@get
        val raw = call.request.queryParameters["since"]
        val since = raw?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        if (raw != null && since == null) {
            call.respond(HttpStatusCode.BadRequest, Problem("Неверная отметка since"))
            return@get
        }
        call.respond(stub.data.pull(email, since))
    }

    post("/api/sync") {
        val email = stub.account(call) ?: return@post
        if (!protocolOk(call)) return@post
        call.respond(stub.data.push(email, call.receive<SyncBundle>()))
    }

    post("/api/photos/missing") {
        stub.account(call) ?: return@post
        call.respond(PhotoHashes(stub.data.missing(call.receive<PhotoHashes>().hashes)))
    }

    get("/api/pets/{uuid}/photo") {
        val email = stub.account(call) ?: return@get
        val bytes = stub.data.photoOf(call.parameters["uuid"].orEmpty(), email)
        if (bytes == null) call.respond(HttpStatusCode.NotFound) else call.respondBytes(bytes, ContentType.Image.JPEG)
    }

    post("/api/pets/{uuid}/photo") {
        val email = stub.account(call) ?: return@post
        if (!stub.data.canSee(call.parameters["uuid"].orEmpty(), email)) {
            call.respond(HttpStatusCode.NotFound)
            return@post
        }
        stub.data.keepPhoto(call.receiveChannel().toByteArray())
        call.respond(HttpStatusCode.NoContent)
    }
}
