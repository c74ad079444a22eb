package com.zenranex.app.domain.audio

import kotlin.math.roundToInt

/**
 * Один кадр анализа: найденная частота ударов ([bpm], null — ритма нет) и уверенность
 * от 0 до 1 (высота пика автокорреляции огибающей).
 */
data class PulseFix(val bpm: Double?, val confidence: Double) {

    /** Отсчёт, который можно показать: удары в минуту, уверенность и секунда записи. */
    data class Reading(val bpm: Int, val confidence: Double, val seconds: Double)

    companion object {
        /** Кадр без ритма. */
        val NONE = PulseFix(null, 0.0)

        /** Ниже этой уверенности кадр не даёт отсчёта. */
        const val MIN_CONFIDENCE = 0.35

        /** Отсчёт с такой уверенностью после полного окна анализа фиксируется. */
        const val LOCK_CONFIDENCE = 0.7

        /** Полное окно анализа: последние 8 секунд. */
        const val LOCK_SECONDS = 8.0

        /** Дольше этого запись не идёт: без фиксации замер сдаётся. */
        const val MAX_SECONDS = 40.0

        /** Отсчёт из кадра, если в нём есть ритм с достаточной уверенностью. */
        fun readingOf(fix: PulseFix, seconds: Double): Reading? {
            val bpm = fix.bpm ?: return null
            if (fix.confidence < MIN_CONFIDENCE) return null
            return Reading(bpm.roundToInt(), fix.confidence, seconds)
        }

        /** Лучший из двух отсчётов: с большей уверенностью; при равенстве — более свежий [b]. */
        fun better(a: Reading?, b: Reading?): Reading? = when {
            a == null -> b
            b == null -> a
            b.confidence >= a.confidence -> b
            else -> a
        }

        /** Замер закончен: уверенный отсчёт и набрано полное окно. */
        fun locked(best: Reading?, seconds: Double): Boolean =
            best != null && best.confidence >= LOCK_CONFIDENCE && seconds >= LOCK_SECONDS

        /** Время вышло. */
        fun exhausted(seconds: Double): Boolean = seconds >= MAX_SECONDS
    }
}
