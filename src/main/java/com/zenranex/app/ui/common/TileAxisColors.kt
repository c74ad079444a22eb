package com.zenranex.app.ui.common

import androidx.compose.ui.graphics.Color

/** Цвета осей тайла. */
data class TileAxisColors(val grid: Color, val axis: Color, val label: Color)
