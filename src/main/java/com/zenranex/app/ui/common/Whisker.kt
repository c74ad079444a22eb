package com.zenranex.app.ui.common

import androidx.compose.ui.graphics.Color

/** Планка [WhiskerChart] за один интервал: от [min] до [max], точка на [mean]. */
data class Whisker(
    val min: Double,
    val max: Double,
    val mean: Double,
    val color: Color,
)
