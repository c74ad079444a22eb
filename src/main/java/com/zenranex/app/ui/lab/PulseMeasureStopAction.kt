package com.zenranex.app.ui.lab

/** Останавливает запись с фиксацией лучшего найденного значения. */
internal class PulseMeasureStopAction(private val viewModel: PulseMeasureViewModel) : () -> Unit {
    /**
     * Stopping before any reading exists ends the session as given up.
     */
    override fun invoke() {
        viewModel.stop()
    }
}
