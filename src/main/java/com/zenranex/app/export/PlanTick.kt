package com.zenranex.app.export

/** A time-axis tick: position in 0..1 space, a major/minor flag, and an optional label. */
data class PlanTick(val x: Double, val major: Boolean, val label: String?)
