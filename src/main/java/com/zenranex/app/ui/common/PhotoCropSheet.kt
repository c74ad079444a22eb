/*
 * Lets the user pan and pinch-zoom a bitmap in a square canvas under a circular mask inside a
 * modal bottom sheet, then turns the view into a square region in bitmap pixels. Zoom, pan offsets
 * and viewport side are state keyed on the bitmap, so a new bitmap resets them. Gestures write
 * that state, the canvas reads it to draw, and the confirm button inverts the same scale formula,
 * so all three must stay in step.
 */
package com.zenranex.app.ui.common

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Простой кроп фото для аватаров. Возвращает квадрат в координатах bitmap: x, y, size. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoCropSheet(
    bitmap: Bitmap,
    onCancel: () -> Unit,
    onConfirm: (x: Int, y: Int, size: Int) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

    // Multiplies the base scale, which at 1 makes the shorter bitmap side exactly fill the
    // viewport; gestures keep it within 1 to 6.
    var zoom by remember(bitmap) { mutableFloatStateOf(1f) }
    // Pan offsets are canvas pixels measured from the position where the scaled bitmap is centred.
    var offsetX by remember(bitmap) { mutableFloatStateOf(0f) }
    var offsetY by remember(bitmap) { mutableFloatStateOf(0f) }
    // Side of the square canvas in pixels, set by onSizeChanged; it stays zero until first layout,
    // and gesture and confirm code treat that as not ready.
    var viewport by remember(bitmap) { mutableFloatStateOf(0f) }

    ModalBottomSheet(onDismissRequest = onCancel, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
        ) {
            Text("Кадрирование", style = MaterialTheme.typography.titleLarge)
            Text(
                "Двигайте и приближайте — в профиль попадёт то, что внутри круга",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))

            val outlineColor = MaterialTheme.colorScheme.outline
            val scrimColor = MaterialTheme.colorScheme.scrim.copy(alpha = 0.45f)
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clipToBounds()
                    .onSizeChanged { size -> viewport = minOf(size.width, size.height).toFloat() }
                    .pointerInput(bitmap) {
                        // Zoom is clamped first and both offsets are then re-clamped against the
                        // new display size, so zooming out also pulls an earlier pan back into
                        // range.
                        detectTransformGestures { _, pan, zoomChange, _ ->
                            val minSide = viewport
                            if (minSide <= 0f) return@detectTransformGestures
                            zoom = (zoom * zoomChange).coerceIn(1f, 6f)
                            // Example: a 2000x1000 bitmap in a 500 px viewport at zoom 1 gives
                            // scale 0.5 and a 1000x500 display size.
                            val scale = minSide / min(bitmap.width, bitmap.height) * zoom
                            // In that example x may move within ±250 and y is held at 0, so the
                            // image always covers the viewport.
                            offsetX = clampOffset(offsetX + pan.x, bitmap.width * scale, minSide)
                            offsetY = clampOffset(offsetY + pan.y, bitmap.height * scale, minSide)
                        }
                    },
            ) {
                val vp = size.minDimension
                if (vp <= 0f) return@Canvas
                val scale = vp / min(bitmap.width, bitmap.height) * zoom
                val displayWidth = bitmap.width * scale
                val displayHeight = bitmap.height * scale
                // Centres the scaled image in the viewport, then shifts it by the pan; in the
                // example left is -250 + offsetX.
                val left = (vp - displayWidth) / 2f + offsetX
                val top = (vp - displayHeight) / 2f + offsetY
                drawImage(
                    image = imageBitmap,
                    dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = IntSize(displayWidth.roundToInt(), displayHeight.roundToInt()),
                    filterQuality = FilterQuality.Medium,
                )
                // Затемнение вне круга: рисуем кольцо нужной толщины.
                val ringWidth = vp * 0.5f
                // The stroke is centred on radius 0.75·vp with width 0.5·vp, so it covers from the
                // circle edge at vp/2 out to vp, beyond the corners at about 0.71·vp; clipToBounds
                // trims the excess.
                drawCircle(
                    color = scrimColor,
                    radius = vp * 0.75f,
                    style = Stroke(width = ringWidth),
                )
                drawCircle(
                    color = outlineColor.copy(alpha = 0.7f),
                    radius = vp / 2f,
                    style = Stroke(width = 2f),
                )
            }

            Spacer(Modifier.height(20.dp))
            // Inverts the drawing transform: the viewport corner lies at -left and -top in display
            // pixels, dividing by scale gives bitmap pixels, and the side is viewport / scale. In
            // the example at zero pan this gives x 500, y 0, size 1000, the centred square; at
            // zoom 2 it gives x 750, y 250, size 500.
            DialogButtons(
                primaryLabel = "Готово",
                onPrimary = {
                    val minSide = viewport
                    if (minSide <= 0f) {
                        // Before the first layout there is no viewport to map from, so confirming
                        // behaves as cancelling.
                        onCancel()
                        return@DialogButtons
                    }
                    val scale = minSide / min(bitmap.width, bitmap.height) * zoom
                    val left = (minSide - bitmap.width * scale) / 2f + offsetX
                    val top = (minSide - bitmap.height * scale) / 2f + offsetY
                    val x = (-left / scale).roundToInt()
                    val y = (-top / scale).roundToInt()
                    val cropSize = (minSide / scale).roundToInt()
                    onConfirm(x, y, cropSize)
                },
                onCancel = onCancel,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Keeps a display edge from moving inside the viewport: the limit is half the overhang, and it is
 * 0 when the display is no larger than the viewport, which pins that axis to the centre.
 */
private fun clampOffset(value: Float, displaySize: Float, viewport: Float): Float {
    val maxOffset = ((displaySize - viewport) / 2f).coerceAtLeast(0f)
    return value.coerceIn(-maxOffset, maxOffset)
}
