package com.zenranex.app.export

/**
 * One value gridline at position y, paired with its label text.
 */
data class PlanGrid(
    val y: Double,
    val label: String
)
