package com.zenranex.app.export

/**
 * A labelled, colored polyline series given as an ordered list of points.
 */
data class PlanLine(
    val label: String,
    val colorArgb: Long,
    val points: List<PlanPoint>
)
