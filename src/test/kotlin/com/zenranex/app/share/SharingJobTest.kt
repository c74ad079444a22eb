package com.zenranex.app.share

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.account.waitForText
import com.zenranex.stubs.SecondInstall
import com.zenranex.stubs.StubRule
import com.zenranex.stubs.StubServer
import com.zenranex.stubs.sharing
import com.zenranex.stubs.sharingRoutes
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.request.path
import io.ktor.server.routing.Route
import java.time.Instant
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import ru.zalravik.protocol.ConfirmInput
import ru.zalravik.protocol.ConfirmResult
import ru.zalravik.protocol.InboxView
import ru.zalravik.protocol.InviteInput
import ru.zalravik.protocol.PetSync
import ru.zalravik.protocol.ShareState
import ru.zalravik.protocol.SlotTimeSync
import ru.zalravik.protocol.SyncBundle
import ru.zalravik.protocol.TransferInput
import ru.zalravik.shared.Ownership

private const val FRIEND = "friend@zenranex.test"

/** J30: sharing a pet with a second account, and taking over a pet that account gives. */
@RunWith(AndroidJUnit4::class)
class SharingJobTest {
    /** Set as the app starts, finished once its tiles are drawn: till then the inbox is not answered. */
    @Volatile private var inboxAnswers: CompletableJob? = null
    @get:Rule(order = 0) val stub = StubRule(Route::sharingRoutes, { _ ->
        install(createRouteScopedPlugin("HoldInbox") { onCall { call -> if (call.request.path() == "/api/inbox") inboxAnswers?.join() } })
    })
    @get:Rule(order = 1) val accounts = object : ExternalResource() {
        override fun before() = setUpAccounts()
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private val friend by lazy { Account(FRIEND) }
    private val friendPhone by lazy { SecondInstall(stub.server, FRIEND) }

    /** Another account's install calling the sharing endpoints. */
    private inner class Account(email: String) {
        val token = stub.server.issueToken(email)
        val client = HttpClient(CIO) {
            install(ContentNegotiation) { json(StubServer.JSON) }
            expectSuccess = true
        }

        fun inbox(): InboxView = runBlocking { client.get(stub.server.baseUrl + "/api/inbox") { bearerAuth(token) }.body() }

        fun invite(uuid: String, email: String): ShareState = send("/api/pets/$uuid/access", InviteInput(email))

        fun confirm(uuid: String, email: String, code: String): ConfirmResult =
            send("/api/pets/$uuid/access/confirm", ConfirmInput(email, code))

        fun offer(uuid: String, email: String): ShareState = send("/api/pets/$uuid/transfer", TransferInput(email))

        private inline fun <reified B : Any, reified T> send(path: String, body: B): T = runBlocking {
            client.post(stub.server.baseUrl + path) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(body)
            }.body()
        }
    }

    private fun pet(uuid: String, name: String): SyncBundle {
        val at = Instant.now().toString()
        return SyncBundle(pets = listOf(PetSync(uuid = uuid, name = name, species = "CAT", sex = "MALE", createdAt = at, updatedAt = at)))
    }

    private fun ComposeTestRule.waitNoText(text: String, substring: Boolean = false) =
        waitUntil(30_000) { waitForIdle(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    /**
     * Before the app starts: this account has Барсик; the friend has Гость, shares it with this
     * account (the code is in this account's inbox) and offers its ownership. The two accounts
     * give their morning doses at different times.
     */
    private fun setUpAccounts() {
        val server = stub.server
        val at = Instant.now().toString()
        SecondInstall(server).use { it.push(pet("barsik", "Барсик").copy(slotTimes = listOf(SlotTimeSync("MORNING", "08:00", at)))) }
        friendPhone.push(pet("gost", "Гость").copy(slotTimes = listOf(SlotTimeSync("MORNING", "09:30", at))))
        friend.invite("gost", StubServer.OWNER)
        val myCode = Account(StubServer.OWNER).inbox().invitations.single().code
        val granted = friend.confirm("gost", StubServer.OWNER, myCode)
        assertTrue(granted.granted && granted.clockDiffers)
        friend.offer("gost", StubServer.OWNER)
        Graph.tokens.save(server.issueToken(StubServer.OWNER), StubServer.OWNER)
        inboxAnswers = Job()
    }

    @Test
    fun shareConfirmRevokeAndTakeOverAnOfferedPet() {
        val server = stub.server
        // The inbox answers after the tiles are drawn, as on a slow network. The clock notice of that
        // grant is shown once and marked read.
        compose.waitForText("Барсик")
        compose.waitForText("Гость")
        inboxAnswers!!.complete()
        compose.waitForText("Время приёма лекарств у вас", substring = true)
        compose.onNodeWithText("Понятно").performClick()
        compose.waitUntil(30_000) { compose.waitForIdle(); synchronized(server.sharing) { server.sharing.clockNotices.isEmpty() } }

        // The offer is on the pet list; accepting it starts the cooling time.
        compose.waitForText("передаёт вам статус владельца: Гость", substring = true)
        compose.onNodeWithText("Принять").assertIsDisplayed().performClick()
        compose.waitForText("станет вашим", substring = true)
        server.sharing.passTime(Ownership.COOLING, server)
        synchronized(server.data) {
            assertEquals(StubServer.OWNER, server.data.pets.getValue("gost").owner)
            assertTrue(FRIEND in server.data.grants.getValue("gost"))
        }
        // The next sync makes Гость this account's own: its tile gets the access menu.
        compose.onNodeWithContentDescription("Обменяться с сервером").performClick()
        compose.waitUntil(30_000) {
            compose.waitForIdle()
            compose.onAllNodesWithContentDescription("Доступ к питомцу Гость").fetchSemanticsNodes().isNotEmpty()
        }

        // Share Барсик: invite the friend, who sees the code in their inbox.
        compose.onNodeWithContentDescription("Доступ к питомцу Барсик").performClick()
        compose.waitForText("Email надёжного человека")
        compose.onNodeWithText("Email надёжного человека").performTextInput(FRIEND)
        compose.onNodeWithText("Пригласить").performClick()
        compose.waitForText("Приглашение отправлено", substring = true)
        val code = friend.inbox().invitations.single { it.petName == "Барсик" }.code
        val wrong = ((code.toInt() + 1) % 10_000).toString().padStart(4, '0')
        compose.onNodeWithText("4-значный код").performTextInput(wrong)
        compose.onNodeWithText("Открыть доступ").performClick()
        compose.waitForText("Осталось попыток: 4", substring = true)
        compose.onNodeWithText("4-значный код").performTextReplacement(code)
        compose.onNodeWithText("Открыть доступ").performClick()
        compose.waitForText("доступ открыт")

        // The friend's sync brings Барсик as a shared pet.
        val shared = friendPhone.pull().changes.pets.single { it.uuid == "barsik" }
        assertEquals(false to StubServer.OWNER, shared.owner to shared.sharedBy)

        // A transfer offered and cancelled reaches the friend's inbox and leaves it.
        compose.onNodeWithText("Передать").performClick()
        compose.waitForText("ждём согласия", substring = true)
        assertTrue(friend.inbox().transfers.single { it.petUuid == "barsik" }.incoming)
        compose.onNodeWithText("Отменить").performClick()
        compose.waitNoText("ждём согласия", substring = true)
        assertTrue(friend.inbox().transfers.none { it.petUuid == "barsik" })

        // Revoked: the friend's next sync no longer sees Барсик.
        compose.onNodeWithText("Убрать").performClick()
        compose.waitNoText("доступ открыт")
        assertFalse("barsik" in friendPhone.pull().visiblePets.orEmpty())
        friendPhone.close()
    }
}
