/*
 * Runs the photo flow of a new pet. A PNG made in memory is served through the content resolver,
 * the picker is answered with its URI and the crop screen is confirmed. The stored JPEG is then
 * checked for its name and size. Next the test shows that removing the photo and leaving without
 * saving keeps the file, while removing it and saving deletes the file and clears photoHash.
 * Native graphics mode lets BitmapFactory read the real JPEG header.
 */
package com.zenranex.app.pets

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.InternalFiles
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J5: pick an image, crop it square, see it as the avatar, remove it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetPhotoJobTest {
    companion object {
        @BeforeClass @JvmStatic fun local() = keepServerLocalForPets()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** A 400×300 PNG, made here. */
    private fun png(): ByteArray {
        val image = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.ORANGE
        g.fillRect(0, 0, 400, 300)
        g.color = Color.DARK_GRAY
        // A 100-pixel circle centred at (200, 150), the middle of the image.
        g.fillOval(150, 100, 100, 100)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun photos(): List<File> =
        File(compose.activity.filesDir, InternalFiles.PHOTOS).listFiles()?.filter { it.name.endsWith(".jpg") }.orEmpty()

    /** Answers the photo picker the edit screen started with [uri]. */
    private fun pick(uri: Uri) {
        val shadow = shadowOf(compose.activity)
        var request = shadow.nextStartedActivityForResult
        // Permission requests are recorded as started activities too. They are skipped, so the
        // first other request is taken as the picker.
        while (request != null && request.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            request = shadow.nextStartedActivityForResult
        }
        requireNotNull(request) { "no picker was started" }
        // The result goes to the activity on the UI thread, as the real picker's answer would,
        // with the URI as the intent's data.
        compose.runOnUiThread { shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test
    fun j5_pickedImageIsCroppedShownAsAvatarThenRemoved() {
        val bytes = png()
        val uri = Uri.parse("content://com.zenranex.test/barsik.png")
        // Each time the URI is opened it gets a fresh stream over the same bytes.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }

        compose.onNodeWithContentDescription("Добавить питомца").performClick()
        compose.waitForText("Новый питомец")
        compose.onNodeWithText("Кличка").performTextInput("Барсик")
        compose.onNodeWithContentDescription("Добавить фото").performClick()
        pick(uri)

        compose.waitForText("Кадрирование")
        compose.onNodeWithText("Готово").performClick()
        compose.waitForDescription("Фото питомца")
        // single() also fails if the crop left more than one JPEG behind.
        val stored = photos().single()
        assertTrue(InternalFiles.isHash(stored.nameWithoutExtension))
        // Only the header is decoded: outWidth and outHeight are filled and no pixels are read. A
        // 400×300 source cropped square gives 300×300, the short side.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val jpeg = stored.readBytes()
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        assertEquals(300, bounds.outWidth)
        assertEquals(300, bounds.outHeight)

        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForDescription("Меню")
        compose.back()
        // The list tile's description shows that the avatar is drawn there.
        compose.waitForDescription("Фото: Барсик")

        // Removing the photo and leaving without saving keeps the pet's photo.
        compose.openProfile("Барсик")
        compose.onNodeWithText("Убрать фото").performClick()
        compose.waitNoDescription("Фото питомца")
        compose.back()
        compose.waitForDescription("Меню")
        compose.back()
        compose.waitForDescription("Фото: Барсик")
        // Leaving the profile with back drops the unsaved removal, so the file stays on disk.
        assertTrue(stored.exists())

        compose.openProfile("Барсик")
        compose.onNodeWithText("Убрать фото").performClick()
        compose.waitNoDescription("Фото питомца")
        compose.onNodeWithText("Сохранить изменения").performClick()
        compose.waitForDescription("Меню")
        // Saving the removal deletes the file from internal storage, and the pet row loses its
        // hash.
        assertFalse(stored.exists())
        assertNull(runBlocking { Graph.repository.observePets().first() }.single().photoHash)
    }
}
