package com.zenranex.app.export

/** A marker on a charted trend: position in 0..1 space (bottom/left = 0) and its severity level. */
data class PlanPoint(val x: Double, val y: Double, val level: Int = 0)
