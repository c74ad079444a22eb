/*
 * Tests the account flow against the stub server from StubRule: signing in through a browser
 * redirect, the sync that follows, the session check on reopening the account, and signing out.
 * The first test drives the Compose UI inside the main activity and follows a pet shared by
 * another account, which appears after sign-in and is gone after sign-out. The other two tests
 * call Graph.auth directly inside runBlocking. The UI and the direct calls read the same
 * Graph.auth and Graph.tokens, so each outcome follows from what the stub server issued or
 * cleared.
 */
package com.zenranex.app.account

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.data.net.AppAuth
import com.zenranex.app.data.net.SignInResult
import com.zenranex.stubs.SecondInstall
import com.zenranex.stubs.StubRule
import com.zenranex.stubs.StubServer
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.zalravik.protocol.PetSync
import ru.zalravik.protocol.SyncBundle

/** J28: sign in through the browser, the session check, sign out. */
@RunWith(AndroidJUnit4::class)
class SignInJobTest {
    @get:Rule val stub = StubRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signInShowsTheAccountAndSignOutForgetsSharedPets() {
        // A friend's pet shared with this account.
        val at = Instant.now().toString()
        // SecondInstall pushes the pet while signed in as another account, so the pet is on the
        // server before this phone signs in; use closes that install once the push returns.
        SecondInstall(stub.server, "friend@zenranex.test").use {
            it.push(SyncBundle(pets = listOf(PetSync(uuid = "shared-1", name = "Гость", species = "DOG", sex = "MALE", createdAt = at, updatedAt = at))))
        }
        // Under the lock on the server data, OWNER gets access to "shared-1". Without this grant
        // the sync after sign-in would bring nothing down, and the wait for "Гость" would time
        // out.
        synchronized(stub.server.data) { stub.server.data.grants["shared-1"] = mutableSetOf(StubServer.OWNER) }

        withMainActivity { activity ->
            compose.openAccount()
            // The quiet reminder is turned off, and stays off through signing in and out.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("Войти через Яндекс ID").performClick()
            // The agreement dialog comes before the browser is opened; its first paragraph is
            // compared with the stub's agreement text.
            compose.waitForText("Согласен")
            compose.onNodeWithText(stub.server.agreement.paragraphs.first()).assertExists()
            compose.onNodeWithText("Согласен").performClick()

            // The browser opens the provider's page, which sends it back with a one-time code.
            val page = startedViews().last().dataString!!
            // The redirect is worked out from the last URL the app opened as a view intent. The
            // assertion passes that URL as its message, so a failure shows what came back.
            val back = redirectOf(page)
            assertTrue(back, back.startsWith("zalravik://auth?code="))
            // Handing the redirect to the running activity as a new ACTION_VIEW intent stands for
            // the browser returning to the app. Waiting for OWNER's name shows that the code was
            // exchanged for a session.
            activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
            compose.waitForText(StubServer.OWNER)
            compose.onNodeWithText("Вход выполнен").assertExists()
            // The reminder toggle was switched off before sign-in and must still be off after it.
            compose.onNode(isToggleable()).assertIsOff()

            // Signing in syncs: the shared pet arrives in the list.
            compose.onNodeWithContentDescription("Назад").performClick()
            compose.waitForText("Гость")

            // The session check on opening the account keeps a valid session.
            compose.openAccount()
            compose.waitForText("Выйти")
            compose.onNodeWithText(StubServer.OWNER).assertExists()
            compose.onNodeWithText("Выйти").performClick()
            compose.waitForText("Вход не выполнен")
            assertFalse(Graph.tokens.signedIn)
            compose.onNode(isToggleable()).assertIsOff()
            compose.onNodeWithContentDescription("Назад").performClick()
            // Each round of the 20 s wait calls waitForIdle first, so the list recomposes before
            // it is checked for the shared pet.
            compose.waitUntil(20_000) { compose.waitForIdle(); compose.onAllNodesWithText("Гость").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aCodeFromAnotherAttemptIsRejected() = runBlocking {
        // startUrl is called only so that a verifier for this attempt is kept; the URL it returns
        // is thrown away.
        Graph.auth.startUrl() // this attempt's verifier is kept
        val challenge = AppAuth.challengeFor(AppAuth.newVerifier())
        // The challenge comes from a new verifier unrelated to the kept one, so the code in this
        // redirect belongs to another attempt.
        val foreign = redirectOf(stub.server.baseUrl + "/api/auth/yandex/start?challenge=$challenge")
        assertEquals(SignInResult.Rejected, Graph.auth.complete(Uri.parse(foreign)))
        assertFalse(Graph.tokens.signedIn)
    }

    @Test
    fun aSessionRevokedOnTheServerEndsAtTheNextCheck() = runBlocking {
        // The token is saved directly, with no browser flow; refresh succeeds while the stub still
        // holds that token.
        Graph.tokens.save(stub.server.issueToken(StubServer.OWNER), StubServer.OWNER)
        assertTrue(Graph.auth.refresh())
        // Clearing the stub's token set, under its lock, revokes the session on the server; the
        // next refresh must fail and also clear the local session.
        synchronized(stub.server) { stub.server.tokens.clear() }
        assertFalse(Graph.auth.refresh())
        assertFalse(Graph.tokens.signedIn)
    }
}
