/*
 * Runs a pulse measurement. Each microphone chunk from HeartRecorder is added to the collected
 * samples. Those samples are analysed over the last eight seconds and the last second, and the
 * results are merged into a new PulseMeasureState. The screen observes state and calls
 * instructionSeen, stop or again. Listening ends on a locked reading, on PulseFix.exhausted, or on
 * an error.
 */
package com.zenranex.app.ui.lab

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.zenranex.app.Graph
import com.zenranex.app.data.audio.HeartRecorder
import com.zenranex.app.domain.audio.PulseAnalyzer
import com.zenranex.app.domain.audio.PulseFix

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PulseMeasureViewModel : ViewModel() {

    private val recorder = HeartRecorder(Graph.appContext)

    private val _state = MutableStateFlow(PulseMeasureState())
    val state: StateFlow<PulseMeasureState> = _state.asStateFlow()

    /**
     * The single recording coroutine. It is cancelled before each new start, in finish and on
     * clearing.
     */
    private var job: Job? = null

    val unprocessedSupported: Boolean get() = recorder.unprocessedSupported

    /** Запускает запись только из стадии инструкции. */
    fun instructionSeen() {
        // Prevents a second start when the instruction is confirmed during listening or after a
        // result.
        if (_state.value.stage != MeasureStage.INSTRUCTION) return
        start()
    }

    fun start() {
        job?.cancel()
        collected = ShortArray(0)
        // Replaces the whole state, so the previous best, error and gaveUp are dropped.
        _state.value = PulseMeasureState(stage = MeasureStage.LISTENING)
        job = viewModelScope.launch {
            try {
                recorder.record().collect { chunk ->
                    collected = collected + chunk
                    // Time comes from the sample count: 24000 samples at an 8000 Hz rate is 3.0
                    // seconds.
                    val seconds = collected.size.toDouble() / recorder.sampleRate

                    // Until eight seconds are collected, takeLast returns the whole array, so
                    // analysis sees everything recorded so far.
                    val lastWindow = takeLast(collected, recorder.sampleRate * 8)
                    val fix = PulseAnalyzer.analyze(lastWindow, recorder.sampleRate)

                    val lastSecond = takeLast(collected, recorder.sampleRate)
                    val (spectrum, binHz) = PulseAnalyzer.spectrumUpTo(lastSecond, recorder.sampleRate)

                    // best carries across chunks: better chooses between the stored best and this
                    // chunk's reading.
                    val reading = PulseFix.better(_state.value.best, PulseFix.readingOf(fix, seconds))
                    var current: PulseMeasureState
                    var updated: PulseMeasureState
                    // State equality is by reference, so this retries whenever another update
                    // replaced the instance that was read.
                    do {
                        current = _state.value
                        updated = current.copy(
                            seconds = seconds,
                            best = reading,
                            nowConfidence = fix.confidence,
                            spectrum = spectrum,
                            binHz = binHz,
                        )
                    } while (!_state.compareAndSet(current, updated))
                    when {
                        // finish cancels this same job, so collection stops. Locked is checked
                        // before exhausted.
                        PulseFix.locked(reading, seconds) -> finish(gaveUp = false)
                        PulseFix.exhausted(seconds) -> finish(gaveUp = true)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from stop, restart or clearing is not shown as an
                // error.
                throw e
            } catch (e: Throwable) {
                var current: PulseMeasureState
                do {
                    current = _state.value
                } while (!_state.compareAndSet(
                        current,
                        current.copy(
                            stage = MeasureStage.DONE,
                            error = e.message ?: "Микрофон недоступен",
                        )
                    ))
            }
        }
    }

    /** Останавливает запись; gaveUp, если отсчёта так и не нашлось. */
    fun stop() {
        finish(gaveUp = _state.value.best == null)
    }

    private fun finish(gaveUp: Boolean) {
        job?.cancel()
        job = null
        // The best reading, spectrum and seconds stay in the state. Only the sample buffer is
        // released.
        collected = ShortArray(0)
        var current: PulseMeasureState
        do {
            current = _state.value
        } while (!_state.compareAndSet(current, current.copy(stage = MeasureStage.DONE, gaveUp = gaveUp)))
    }

    fun again() = start()

    override fun onCleared() {
        job?.cancel()
        super.onCleared()
    }

    /** Все сэмплы текущей записи. */
    private var collected: ShortArray = ShortArray(0)

    private fun takeLast(samples: ShortArray, count: Int): ShortArray {
        // When the array is short enough, the same array is returned; otherwise a copy of its last
        // count samples is returned.
        if (samples.size <= count) return samples
        return samples.copyOfRange(samples.size - count, samples.size)
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory { initializer { PulseMeasureViewModel() } }
    }
}
