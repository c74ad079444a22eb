package com.zenranex.app.export

/**
 * One floating bar at x, with a width and a color, spanning bottom to top.
 */
data class PlanBrick(
    val x: Double,
    val width: Double,
    val bottom: Double,
    val top: Double,
    val colorArgb: Long,
    val category: Int = 1
)
