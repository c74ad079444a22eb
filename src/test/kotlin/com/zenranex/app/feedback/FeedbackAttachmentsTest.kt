/*
 * Checks what FeedbackAttachments.prepareBytes does with byte arrays built in the test. A plain
 * PDF passes through unchanged and is named with a .pdf extension. A PDF is rejected with a
 * message when it carries a script, either written plainly or inside a compressed stream whose
 * filter name uses a #xx escape. A PDF is also rejected when it goes over the size cap. A PNG
 * comes back as a JPEG of the same size with its transparency turned white. Each case casts the
 * Result to Ok or Rejected, so an unexpected variant fails with a ClassCastException.
 */
package com.zenranex.app.feedback

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.data.net.FeedbackAttachments
import com.zenranex.app.data.net.FeedbackAttachments.Result
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.zalravik.shared.Feedback

/** What FeedbackAttachments lets through to the upload, and how. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackAttachmentsTest {

    /**
     * Casts to Rejected, so an accepted file fails the test with a ClassCastException instead of
     * yielding a reason.
     */
    private fun rejection(bytes: ByteArray, name: String?) =
        (FeedbackAttachments.prepareBytes(bytes, name) as Result.Rejected).reason

    @Test
    fun aCleanPdfGoesAsItIsAndAnActiveOrOversizedOneIsRefused() {
        val pdf = onePagePdf()
        // The given name has a directory part and no extension; the expected name keeps only the
        // last segment and adds .pdf.
        val ok = (FeedbackAttachments.prepareBytes(pdf, "docs/анализ") as Result.Ok).prepared
        assertEquals(Feedback.Kind.PDF to "анализ.pdf", ok.kind to ok.name)
        // Byte-for-byte equality: an accepted PDF is not rewritten.
        assertArrayEquals(pdf, ok.bytes)

        assertEquals(
            "В PDF есть скрипт — такие файлы не принимаем",
            rejection(onePagePdf(extra = "/OpenAction << /S /JavaScript /JS (app.alert(1)) >> "), "a.pdf"),
        )
        // The same script packed in a stream whose filter name is written with a #xx escape.
        val packed = ByteArrayOutputStream().also { out ->
            DeflaterOutputStream(out).use { it.write("<< /S /JavaScript /JS (app.alert(1)) >>".toByteArray()) }
        }.toByteArray()
        // #61 is the hex escape for the letter a, so the filter names FlateDecode, which reads the
        // zlib data that DeflaterOutputStream writes.
        val escaped = "%PDF-1.4\n1 0 obj\n<< /Length ${packed.size} /Filter /Fl#61teDecode >>\nstream\n".toByteArray() +
            packed + "\nendstream\nendobj\n%%EOF\n".toByteArray()
        assertEquals("В PDF есть скрипт — такие файлы не принимаем", rejection(escaped, "b.pdf"))
        // The size is checked before the content.
        val big = "%PDF-1.4\n".toByteArray() + ByteArray(Feedback.MAX_PDF_BYTES)
        // The payload is MAX_PDF_BYTES zero bytes plus the 9-byte header, so it exceeds the cap by
        // exactly 9 bytes.
        assertEquals("PDF больше 3 МБ. Пришлите файл поменьше или снимок нужной страницы", rejection(big, "big.pdf"))
    }

    @Test
    fun anImageBecomesAJpegOnWhiteAndASmallOneKeepsItsSize() {
        // TYPE_INT_ARGB starts fully transparent, so everything outside the blue circle has alpha
        // 0.
        val image = BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { color = Color.BLUE; fillOval(150, 100, 100, 100); dispose() }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

        val ok = (FeedbackAttachments.prepareBytes(png, "кадр.png") as Result.Ok).prepared
        // The kind changes to JPG and the .png extension is replaced by .jpg.
        assertEquals(Feedback.Kind.JPG to "кадр.jpg", ok.kind to ok.name)
        val jpeg = ImageIO.read(ok.bytes.inputStream())
        assertEquals(400 to 300, jpeg.width to jpeg.height)
        // The transparent corner is white, not black.
        val corner = Color(jpeg.getRGB(2, 2))
        // JPEG has no alpha channel; the 240 threshold on every channel allows for compression
        // noise around pure white.
        assertTrue("$corner", corner.red > 240 && corner.green > 240 && corner.blue > 240)
    }

    @Test
    fun emptyAndUnreadableFilesAreRefused() {
        // An empty array is refused even though its name ends in .pdf.
        assertEquals("Файл пустой", rejection(ByteArray(0), "x.pdf"))
        // Starts with the 8-byte PNG signature and then filler, so the header looks like a PNG but
        // nothing after it decodes.
        val brokenPng = byteArrayOf(0x89.toByte()) + "PNG\r\n\u001a\n".toByteArray() + ByteArray(100) { 7 }
        assertEquals("Снимок не читается", rejection(brokenPng, "x.png"))
    }
}
