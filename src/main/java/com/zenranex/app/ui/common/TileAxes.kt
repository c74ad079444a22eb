package com.zenranex.app.ui.common

/** Область плота в пикселях тайла. */
data class TileAxes(val left: Float, val right: Float, val top: Float, val bottom: Float) {
    /**
     * Positive only while right exceeds left; height follows the same rule.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
