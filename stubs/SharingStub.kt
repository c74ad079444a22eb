// Stands for: the server's sharing endpoints: access to a pet by e-mail (invitation, 4-digit code
// shown in the invitee's inbox and told to the owner, attempts counted, grant, revoke), the
// transfer of ownership (offer, cancel, accept, then the cooling time of ru/zalravik/shared/
// Ownership.kt before the owner changes) and the inbox (invitations, transfers, clock notices).
// Grants live in the sync store (`stub.data.grants`), so the sync endpoints show and hide the pet.
package com.zenranex.stubs

import com.zenranex.app.data.net.Problem
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.WeakHashMap
import ru.zalravik.protocol.ConfirmInput
import ru.zalravik.protocol.ConfirmResult
import ru.zalravik.protocol.GrantView
import ru.zalravik.protocol.InboxView
import ru.zalravik.protocol.InvitationView
import ru.zalravik.protocol.InviteInput
import ru.zalravik.protocol.PendingInvite
import ru.zalravik.protocol.ShareState
import ru.zalravik.protocol.TransferInput
import ru.zalravik.protocol.TransferView
import ru.zalravik.shared.Ownership

/** Sharing's state of one stub server; tests reach it as `stub.sharing`. */
class SharingDesk {
    class Invitation(val id: Long, val petUuid: String, val email: String, val code: String, val expiresAt: Instant) {
        var attemptsLeft = ATTEMPTS
    }

    class Transfer(val petUuid: String, val from: String, val to: String, val offeredAt: Instant) {
        var acceptedAt: Instant? = null
        var completesAt: Instant? = null
    }

    /** Open invitations by (pet uuid, e-mail). */
    val invitations = HashMap<Pair<String, String>, Invitation>()

    /** At most one transfer per pet. */
    val transfers = HashMap<String, Transfer>()

    /** When each grant of `stub.data.grants` was given, by (pet uuid, e-mail). */
    val grantedAt = HashMap<Pair<String, String>, Instant>()

    /** Unread clock notices by e-mail. */
    val clockNotices = HashMap<String, MutableList<String>>()

    private var nextId = 1L
    /**
     * Only passTime grows this offset, and now() adds it to the wall clock, so this stub's clock
     * can run ahead of real time and a test need not wait out the cooling time. A server whose
     * clock reads real time gets there only by waiting.
     */
    private var offset: Duration = Duration.ZERO

    /** The server's clock; [passTime] moves it on. */
    @Synchronized
    fun now(): Instant = Instant.now().plus(offset)

    /** Lets [time] pass on the server's clock (e.g. the cooling time) and completes what is due. */
    fun passTime(time: Duration, stub: StubServer) {
        synchronized(this) { offset = offset.plus(time) }
        completeDue(stub)
    }

    @Synchronized
    fun newInvitation(petUuid: String, email: String): Invitation {
        val code = (random.nextInt(10_000)).toString().padStart(4, '0')
        return Invitation(nextId++, petUuid, email, code, now().plus(INVITATION_LIFETIME))
            .also { invitations[petUuid to email] = it }
    }

    /** Transfers whose cooling time is over: the recipient becomes the owner, the giver keeps access. */
    fun completeDue(stub: StubServer) = synchronized(this) {
        val now = now()
        val due = transfers.values.filter { t -> t.completesAt?.let { it <= now } == true }
        for (t in due) {
            transfers.remove(t.petUuid)
            synchronized(stub.data) {
                val pet = stub.data.pets[t.petUuid]
                if (pet != null) stub.data.pets[t.petUuid] = StoredPet(pet.wire, t.to, stub.data.tick())
                val readers = stub.data.grants.getOrPut(t.petUuid) { mutableSetOf() }
                readers.remove(t.to)
                readers.add(t.from)
                grantedAt[t.petUuid to t.from] = now
            }
            invitations.keys.removeAll { it.first == t.petUuid }
        }
    }

    companion object {
        const val ATTEMPTS = 5
        val INVITATION_LIFETIME: Duration = Duration.ofDays(7)
        private val random = SecureRandom()
    }
}

private val desks = WeakHashMap<StubServer, SharingDesk>()

/** The sharing state of this stub server. */
val StubServer.sharing: SharingDesk get() = synchronized(desks) { desks.getOrPut(this) { SharingDesk() } }

fun Route.sharingRoutes(stub: StubServer) {
    val desk = stub.sharing

    // A transfer completes when its cooling time is over, whatever request comes first after it
    // (a sync included), as the server's own timer would do it.
    install(createRouteScopedPlugin("TransferCooling") { onCall { desk.completeDue(stub) } })

    /** The signed-in owner of the call's pet, or null after answering. */
    suspend fun owner(call: ApplicationCall): Pair<String, String>? {
        val email = stub.account(call) ?: return null
        val uuid = call.parameters["uuid"].orEmpty()
        val owner = synchronized(stub.data) { stub.data.pets[uuid]?.owner }
        when (owner) {
            null -> call.respond(HttpStatusCode.NotFound, Problem("Питомца нет на сервере. Синхронизируйте и попробуйте снова"))
            email -> return uuid to email
            else -> call.respond(HttpStatusCode.Forbidden, Problem("Доступом распоряжается только владелец питомца"))
        }
        return null
    }

    /** A transfer as [viewer] sees it (null: the owner's sheet). */
    fun view(t: SharingDesk.Transfer, viewer: String?) = TransferView(
        petUuid = t.petUuid,
        petName = synchronized(stub.data) { stub.data.pets[t.petUuid]?.wire?.name.orEmpty() },
        fromEmail = t.from,
        toEmail = t.to,
        offeredAt = t.offeredAt.toString(),
        acceptedAt = t.acceptedAt?.toString(),
        completesAt = t.completesAt?.toString(),
        incoming = viewer == t.to,
    )

    fun state(uuid: String): ShareState = synchronized(desk) {
        val now = desk.now()
        desk.invitations.values.removeAll { it.expiresAt <= now }
        val grants = synchronized(stub.data) { stub.data.grants[uuid].orEmpty().sorted() }
        ShareState(
            invitations = desk.invitations.values.filter { it.petUuid == uuid }.sortedBy { it.id }
                .map { InvitationView(it.email, it.attemptsLeft, it.expiresAt.toString()) },
            grants = grants.map { GrantView(it, (desk.grantedAt[uuid to it] ?: now).toString()) },
            transfer = desk.transfers[uuid]?.let { view(it, viewer = null) },
        )
    }

    fun inbox(email: String): InboxView = synchronized(desk) {
        val now = desk.now()
        desk.invitations.values.removeAll { it.expiresAt <= now }
        InboxView(
            invitations = desk.invitations.values.filter { it.email == email }.sortedBy { it.id }.map {
                val pet = synchronized(stub.data) { stub.data.pets[it.petUuid] }
                PendingInvite(it.id, pet?.wire?.name.orEmpty(), it.code, pet?.owner)
            },
            clockNotices = desk.clockNotices[email].orEmpty().toList(),
            transfers = desk.transfers.values.filter { it.from == email || it.to == email }.map { view(it, email) },
        )
    }

    get("/api/pets/{uuid}/access") {
        val (uuid, _) = owner(call) ?: return@get
        call.respond(state(uuid))
    }

    post("/api/pets/{uuid}/access") {
        val (uuid, email) = owner(call) ?: return@post
        val invitee = call.receive<InviteInput>().email.trim().lowercase()
        val refusal = when {
            !invitee.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> "Проверьте адрес почты"
            invitee == email -> "Это ваш собственный адрес"
            synchronized(stub.data) { invitee in stub.data.grants[uuid].orEmpty() } -> "У этого человека доступ уже есть"
            else -> null
        }
        if (refusal != null) {
            call.respond(HttpStatusCode.BadRequest, Problem(refusal))
            return@post
        }
        desk.newInvitation(uuid, invitee)
        call.respond(state(uuid))
    }

    post("/api/pets/{uuid}/access/confirm") {
        val (uuid, email) = owner(call) ?: return@post
        val input = call.receive<ConfirmInput>()
        val invitee = input.email.trim().lowercase()
        val result = synchronized(desk) {
            val invitation = desk.invitations[uuid to invitee]?.takeIf { it.expiresAt > desk.now() }
            when {
                invitation == null -> ConfirmResult(false, "Приглашения нет или его срок вышел. Пригласите заново")
                invitation.code != input.code.trim() -> {
                    invitation.attemptsLeft--
                    if (invitation.attemptsLeft <= 0) {
                        desk.invitations.remove(uuid to invitee)
                        ConfirmResult(false, "Код не подошёл. Попытки кончились, пригласите заново", attemptsLeft = 0)
                    } else {
                        ConfirmResult(false, "Код не подошёл. Осталось попыток: ${invitation.attemptsLeft}", invitation.attemptsLeft)
                    }
                }
                else -> {
                    desk.invitations.remove(uuid to invitee)
                    val now = desk.now()
                    val (petName, differs) = synchronized(stub.data) {
                        stub.data.grants.getOrPut(uuid) { mutableSetOf() }.add(invitee)
                        stub.data.pets[uuid]?.wire?.name.orEmpty() to slotTimesDiffer(stub.data, email, invitee)
                    }
                    desk.grantedAt[uuid to invitee] = now
                    if (differs) {
                        desk.clockNotices.getOrPut(invitee) { mutableListOf() } +=
                            "Вам открыт доступ к питомцу «$petName» ($email). Время приёма лекарств у вас и у " +
                            "владельца настроено по-разному — напоминания придут каждому по своему расписанию."
                    }
                    ConfirmResult(true, "Доступ открыт", clockDiffers = differs)
                }
            }
        }
        call.respond(result)
    }

    delete("/api/pets/{uuid}/access") {
        val (uuid, _) = owner(call) ?: return@delete
        val who = call.request.queryParameters["email"].orEmpty().trim().lowercase()
        synchronized(desk) {
            desk.invitations.remove(uuid to who)
            desk.grantedAt.remove(uuid to who)
            // A transfer to someone who loses access to the pet goes with it.
            if (desk.transfers[uuid]?.to == who) desk.transfers.remove(uuid)
            synchronized(stub.data) { stub.data.grants[uuid]?.remove(who) }
        }
        call.respond(state(uuid))
    }

    post("/api/pets/{uuid}/transfer") {
        val (uuid, email) = owner(call) ?: return@post
        val to = call.receive<TransferInput>().email.trim().lowercase()
        val refusal = synchronized(desk) {
            when {
                desk.transfers[uuid] != null -> "Передача уже идёт. Сначала отмените её"
                synchronized(stub.data) { to !in stub.data.grants[uuid].orEmpty() } ->
                    "Передать можно только тому, кому уже открыт доступ"
                else -> {
                    desk.transfers[uuid] = SharingDesk.Transfer(uuid, email, to, desk.now())
                    null
                }
            }
        }
        if (refusal != null) call.respond(HttpStatusCode.Conflict, Problem(refusal)) else call.respond(state(uuid))
    }

    delete("/api/pets/{uuid}/transfer") {
        val (uuid, _) = owner(call) ?: return@delete
        synchronized(desk) { desk.transfers.remove(uuid) }
        call.respond(state(uuid))
    }

    post("/api/pets/{uuid}/transfer/accept") {
        val email = stub.account(call) ?: return@post
        val uuid = call.parameters["uuid"].orEmpty()
        val accepted = synchronized(desk) {
            val transfer = desk.transfers[uuid]?.takeIf { it.to == email && it.acceptedAt == null }
            transfer?.apply {
                acceptedAt = desk.now()
                completesAt = acceptedAt!!.plus(Ownership.COOLING)
            }
        }
        if (accepted == null) {
            call.respond(HttpStatusCode.NotFound, Problem("Предложения нет: его отменили или уже приняли"))
        } else {
            call.respond(inbox(email))
        }
    }

    get("/api/inbox") {
        val email = stub.account(call) ?: return@get
        call.respond(inbox(email))
    }

    post("/api/inbox/clock-notices/read") {
        val email = stub.account(call) ?: return@post
        synchronized(desk) { desk.clockNotices.remove(email) }
        call.respond(HttpStatusCode.NoContent)
    }
}

/** Dose times are the account's: they differ when a slot both accounts set has other times. */
private fun slotTimesDiffer(data: SyncData, a: String, b: String): Boolean {
    val mine = data.slotTimes.filterKeys { it.first == a }.mapKeys { it.key.second }
    val theirs = data.slotTimes.filterKeys { it.first == b }.mapKeys { it.key.second }
    return mine.any { (slot, time) -> theirs[slot]?.let { it.wire.at != time.wire.at } == true }
}
