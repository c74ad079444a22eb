/*
 * Stages of a measurement, going from instruction through listening to done.
 */
package com.zenranex.app.ui.lab

enum class MeasureStage { INSTRUCTION, LISTENING, DONE }
