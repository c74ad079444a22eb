package com.zenranex.app.ui.metric

/** Phases in order: instruction, idle, running, done. */
private enum class Phase { INSTRUCTION, IDLE, RUNNING, DONE }
