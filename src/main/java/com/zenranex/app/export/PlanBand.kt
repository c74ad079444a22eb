package com.zenranex.app.export

/**
 * Holds the low and high bounds of a chart's optional value band.
 */
data class PlanBand(
    val low: Double,
    val high: Double
)
