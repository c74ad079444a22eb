// Stands for: android.graphics.pdf.PdfDocument, the phone's PDF renderer, whose native part is
// absent from Robolectric's runtime (startPage throws "document is closed!" on every graphics
// mode). A Robolectric shadow, registered through `shadows=` in src/test/resources/
// robolectric.properties, so the app's own PdfExporter runs unchanged: each page is a real Canvas
// drawing on a Bitmap (real pixels under @GraphicsMode(NATIVE)), and writeTo hands the page images
// to Apache PDFBox, with the drawn texts as an invisible text layer (as a PDF from the phone has
// its texts), so the file is a real PDF that pdftoppm renders and pdftotext reads.
package com.zenranex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {

    /** A drawn text: where its baseline starts on the page (in points) and its size. */
    private class TextRun(val text: String, val x: Float, val y: Float, val size: Float)

    private class PageImage(val info: PdfDocument.PageInfo, val bitmap: Bitmap, val texts: List<TextRun>)

    /** Records each text it draws, then draws it as any canvas does. */
    private class TextCanvas(bitmap: Bitmap, private val runs: MutableList<TextRun>) : Canvas(bitmap) {
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val values = FloatArray(9).also { matrix.getValues(it) }
            val at = floatArrayOf(x, y).also { matrix.mapPoints(it) }
            runs += TextRun(text, at[0] / SCALE, at[1] / SCALE, paint.textSize * values[Matrix.MSCALE_X] / SCALE)
            super.drawText(text, x, y, paint)
        }
    }

    private val finished = mutableListOf<PageImage>()
    private var current: Triple<PdfDocument.Page, Bitmap, MutableList<TextRun>>? = null
    private var closed = false

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val runs = mutableListOf<TextRun>()
        // Page units are points, as on the phone; the bitmap has SCALE pixels per point.
        val canvas = TextCanvas(bitmap, runs).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
        current = Triple(page, bitmap, runs)
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        val open = current
        require(open != null && open.first === page) { "invalid page" }
        finished += PageImage(page.info, open.second, open.third.toList())
        current = null
        ReflectionHelpers.callInstanceMethod<Unit>(page, "finish")
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = finished.map { it.info }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        PDDocument().use { pdf ->
            val font = FONT.takeIf { it.exists() }?.let { PDType0Font.load(pdf, it) }
            finished.forEach { image ->
                val width = image.info.pageWidth.toFloat()
                val height = image.info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(width, height))
                pdf.addPage(page)
                val picture = LosslessFactory.createFromImage(pdf, image.bitmap.toBufferedImage())
                PDPageContentStream(pdf, page).use { content ->
                    content.drawImage(picture, 0f, 0f, width, height)
                    if (font != null) {
                        image.texts.forEach { run ->
                            val text = run.text.filter { c -> runCatching { font.encode(c.toString()) }.isSuccess }
                            if (text.isBlank()) return@forEach
                            content.beginText()
                            content.setFont(font, run.size)
                            content.setRenderingMode(RenderingMode.NEITHER)
                            content.newLineAtOffset(run.x, height - run.y)
                            content.showText(text)
                            content.endText()
                        }
                    }
                }
            }
            pdf.save(out)
        }
    }

    @Implementation
    protected fun close() {
        check(current == null) { "current page not finished!" }
        closed = true
        finished.forEach { it.bitmap.recycle() }
        finished.clear()
    }

    private fun Bitmap.toBufferedImage(): BufferedImage {
        val pixels = IntArray(width * height)
        getPixels(pixels, 0, width, 0, 0, width, height)
        return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, width, height, pixels, 0, width) }
    }

    private companion object {
        /** Bitmap pixels per PDF point (144 dpi). */
        const val SCALE = 2

        /** A font with Cyrillic for the text layer (Debian's fonts-dejavu-core). */
        val FONT = File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")
    }
}
