/*
 * Pairs a legend label with a callback that draws its swatch into a rectangle.
 */
package com.zenranex.app.export

import android.graphics.Canvas
import android.graphics.RectF

class LegendItem(
    val label: String,
    val swatch: (Canvas, RectF) -> Unit
)
