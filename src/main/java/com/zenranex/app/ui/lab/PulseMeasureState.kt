package com.zenranex.app.ui.lab

import com.zenranex.app.domain.audio.PulseFix

data class PulseMeasureState(
    val stage: MeasureStage = MeasureStage.INSTRUCTION,
    /** Сколько секунд записи уже набрано. */
    val seconds: Double = 0.0,
    /** Лучший из всех кадров записи. */
    val best: PulseFix.Reading? = null,
    /** Уверенность последнего кадра. */
    val nowConfidence: Double = 0.0,
    /** Спектр последней секунды записи. */
    val spectrum: DoubleArray = DoubleArray(0),
    val binHz: Double = 0.0,
    val gaveUp: Boolean = false,
    val error: String? = null,
) {
    // Сравнение по ссылке: каждое новое состояние считается изменением.
    override fun equals(other: Any?): Boolean = this === other

    /**
     * hashCode follows the identity equals, so content-equal copies stay distinct and StateFlow
     * emits every new spectrum.
     */
    override fun hashCode(): Int = System.identityHashCode(this)
}
