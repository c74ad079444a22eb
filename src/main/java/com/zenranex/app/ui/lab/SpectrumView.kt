/*
 * Draws a magnitude spectrum as bars scaled against the largest magnitude. It first shades the
 * 20–150 Hz band, then draws bars inside that band in the primary color and all other bars in the
 * outline color.
 */
package com.zenranex.app.ui.lab

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * 简易频谱视图：柱状 + 心跳频段（20–150 Hz）高亮。
 */
@Composable
fun SpectrumView(
    magnitudes: DoubleArray,
    binWidth: Double,
    modifier: Modifier = Modifier,
) {
    val primary = MaterialTheme.colorScheme.primary
    val heartHighlight = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
    val outline = MaterialTheme.colorScheme.outline
    Canvas(modifier = modifier) {
        if (magnitudes.isEmpty() || binWidth <= 0.0) return@Canvas
        val max = magnitudes.max()
        // also bails out when the maximum is NaN
        if (!(max > 0.0)) return@Canvas
        // Each bin gets an equal slice of the width, so bar i starts at i * barW.
        val barW = size.width / magnitudes.size.toFloat()
        // heart region highlight
        val loX = (HEART_LOW_HZ / binWidth).toFloat() * barW
        val hiX = (HEART_HIGH_HZ / binWidth).toFloat() * barW
        drawRect(heartHighlight, topLeft = Offset(loX, 0f), size = Size(hiX - loX, size.height))
        for (i in magnitudes.indices) {
            val f = i * binWidth
            // Scaling by the maximum makes the largest bar fill the full height.
            val norm = (magnitudes[i] / max).toFloat()
            val barH = norm * size.height
            // Bin i represents frequency i * binWidth, so bin 0 is 0 Hz, and both band ends are
            // inclusive.
            val color = if (f in HEART_LOW_HZ..HEART_HIGH_HZ) primary else outline
            // Bars grow upward from the bottom edge, and the 0.85 width factor leaves a gap
            // between neighbouring bars.
            drawRect(
                color, topLeft = Offset(i * barW, size.height - barH),
                size = Size(barW * 0.85f, barH),
            )
        }
    }
}

private const val HEART_LOW_HZ = 20.0
private const val HEART_HIGH_HZ = 150.0
