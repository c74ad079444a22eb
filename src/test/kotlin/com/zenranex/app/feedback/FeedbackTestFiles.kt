/*
 * Builds feedback test inputs in memory and returns them as raw bytes without writing files. One
 * is a minimal one-page PDF that can take extra catalog entries. The other is a large, noisy PNG.
 */
package com.zenranex.app.feedback

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Random
import javax.imageio.ImageIO

/** A one-page PDF written out by hand: catalog, pages, a page with one line of text, a font. */
internal fun onePagePdf(extra: String = ""): ByteArray {
    // A content stream drawing one line of text in font F1 at 18 pt, placed 72 pt from the left
    // and 760 pt from the bottom.
    val text = "BT /F1 18 Tf 72 760 Td (Weight is not saved) Tj ET"
    // Object numbers come from list position plus one, so the 2 0 R to 5 0 R references depend on
    // this order; extra is spliced into the catalog just before its closing >>.
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R $extra>>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    // Each offset is the builder's length before the object is appended; it equals the byte
    // position only because every character is written as one ISO-8859-1 byte.
    val offsets = objects.mapIndexed { i, body ->
        out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") }
    }
    val xref = out.length
    // Entry 0 is the free-list head the format requires, hence a count of objects.size + 1.
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    // Each in-use entry is 20 bytes: a ten-digit offset, a five-digit generation, n and a
    // two-character line end.
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}

/** A 4000×3000 photo-like PNG (gradients with a little noise) of about 5 MB. */
internal fun bigPng(): ByteArray {
    val image = BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB)
    val random = Random(1)
    for (y in 0 until 3000) for (x in 0 until 4000) {
        val v = x * 255 / 4000
        val n = random.nextInt(2)
        // Red rises left to right, green top to bottom, and blue is half the red ramp; n adds 0 or
        // 1 so compression cannot shrink the file much, and seed 1 gives the same bytes on every
        // run.
        image.setRGB(x, y, ((v + n) and 255 shl 16) or ((y * 255 / 3000) shl 8) or ((v / 2 + n) and 255))
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
