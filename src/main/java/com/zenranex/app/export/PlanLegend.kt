package com.zenranex.app.export

/**
 * One legend entry: a label and an ARGB color for an integer category.
 */
data class PlanLegend(
    val category: Int,
    val label: String,
    val colorArgb: Long
)
