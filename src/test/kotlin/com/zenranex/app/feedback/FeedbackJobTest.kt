package com.zenranex.app.feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.entity.Pet
import com.zenranex.stubs.StubRule
import com.zenranex.stubs.StubServer
import com.zenranex.stubs.feedback
import com.zenranex.stubs.feedbackRoutes
import io.ktor.server.routing.Route
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.zalravik.shared.Feedback
import ru.zalravik.shared.Species

/** J31: the feedback thread from the dashboard's drawer, with files and a reply from support. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall screen, so the whole thread is laid out.
@Config(qualifiers = "w400dp-h3000dp")
class FeedbackJobTest {
    @get:Rule(order = 0) val stub = StubRule(Route::feedbackRoutes)
    /** Before the app starts: signed in, with more pets than the phone's screen holds. */
    @get:Rule(order = 1) val signedIn = object : ExternalResource() {
        override fun before() {
            runBlocking { listOf("Барсик", "Мурка", "Рыжик", "Снежок").forEach { Graph.repository.createPet(Pet(name = it, species = Species.CAT)) } }
            Graph.tokens.save(stub.server.issueToken(StubServer.OWNER), StubServer.OWNER)
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs the main looper while waiting: the view model's requests resume there, and
     * compose's waitUntil alone runs only compose's own clock.
     */
    private fun ComposeTestRule.waitFor(what: String, condition: () -> Boolean) = try {
        waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    private fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
        waitFor("«$text» is not shown") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A file the system picker offers: its name comes from the app's own provider; its bytes are
     * handed to the resolver as they are (Robolectric can't close a provider's file descriptor on
     * this JDK).
     */
    private fun offered(name: String, bytes: ByteArray): Uri {
        val file = File(app.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return uri
    }

    /** Taps "Прикрепить" and answers the system picker with [uri]. */
    private fun attach(uri: Uri) {
        compose.onNodeWithText("Прикрепить").performClick()
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        compose.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    private fun openFeedbackFromTheDrawer() {
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Обратная связь").performClick()
    }

    @Test
    fun threadWithFilesAndASupportReply() {
        val server = stub.server
        val pdf = onePagePdf()

        compose.waitForText("Барсик")
        compose.onNodeWithText("Барсик").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Меню").fetchSemanticsNodes().isNotEmpty() }
        openFeedbackFromTheDrawer()
        compose.waitForText("Сообщений пока нет", substring = true)
        compose.onNodeWithText("Переписка хранится ${Feedback.RETENTION_DAYS} дн.").assertExists()

        // A text message.
        compose.onNodeWithText("Сообщение").performTextInput("Не сохраняется вес")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitForText("Вы")
        assertEquals(listOf("Не сохраняется вес"), server.feedback.thread(StubServer.OWNER).map { it.text })

        // A one-page PDF: sent, shown, downloaded as the same bytes.
        attach(offered("анализ.pdf", pdf))
        compose.waitForText("Вложение: анализ.pdf")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitForText("Скачать анализ.pdf")
        val sentPdf = server.feedback.thread(StubServer.OWNER).last().file!!
        assertArrayEquals(pdf, synchronized(server.feedback) { server.feedback.files.getValue(sentPdf.id).bytes })
        compose.onNodeWithText("Скачать анализ.pdf").performClick()
        var opened: Uri? = null
        compose.waitFor("no viewer was started") {
            opened = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_VIEW }?.data
            opened != null
        }
        // The viewer is given the downloaded copy: cache/feedback/<id>.pdf behind the provider's "cache" root.
        assertArrayEquals(pdf, File(app.cacheDir, opened!!.path!!.removePrefix("/cache/")).readBytes())

        // A 5 MB image goes as a JPEG scaled to 2560 px.
        val png = bigPng()
        assert(png.size > 5 * 1024 * 1024) { "${png.size}" }
        attach(offered("кадр.png", png))
        compose.waitForText("Вложение: кадр.jpg")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitForText("Скачать кадр.jpg")
        val jpeg = server.feedback.thread(StubServer.OWNER).last().file!!
        val image = ImageIO.read(synchronized(server.feedback) { server.feedback.files.getValue(jpeg.id).bytes }.inputStream())
        assertEquals("jpg" to (2560 to 1920), jpeg.kind to (image.width to image.height))

        // A text file is refused.
        attach(offered("заметки.txt", "вес 4,2 кг".toByteArray()))
        compose.waitForText("Можно приложить только PDF или снимок")

        // Support replies: back on the dashboard the unread dot is up; reading the thread clears it.
        server.feedback.reply(StubServer.OWNER, "Спасибо, поправим")
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitFor("no unread reply") { Graph.feedback.unread.value == 1 }
        openFeedbackFromTheDrawer()
        compose.waitForText("Спасибо, поправим")
        compose.waitFor("the reply is still unread") { Graph.feedback.unread.value == 0 }
        assertEquals(0, server.feedback.unread(StubServer.OWNER))

        // Signed out, the screen sends the user to the account screen.
        Graph.tokens.clear()
        compose.onNodeWithContentDescription("Назад").performClick()
        openFeedbackFromTheDrawer()
        compose.waitForText("Чтобы написать нам, войдите в аккаунт.")
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Войти через Яндекс ID")
    }

    /** At the phone's own size, a reply counted after the pet list's cards are drawn shows at the list's top. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun aReplyCountedAfterTheCardsShowsAtTheTopOfThePetList() {
        compose.waitForText("Снежок")
        // Support replies while the app is in the background; back in it, the list counts the reply.
        stub.server.feedback.reply(StubServer.OWNER, "Спасибо, поправим")
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Поддержка ответила")
        compose.onNodeWithText("Поддержка ответила", useUnmergedTree = true).assertIsDisplayed()
    }
}
