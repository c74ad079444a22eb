package com.zenranex.app.domain.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Частота сердца по звуку: тоны сердца — короткие глухие толчки в полосе 20–150 Гц.
 *
 * Сигнал пропускается через полосу тонов, из него строится огибающая (громкость по кадрам
 * в 10 мс), и по автокорреляции огибающей ищется период повторения толчков в диапазоне
 * 40–240 уд/мин. Высота пика автокорреляции — уверенность.
 */
object PulseAnalyzer {

    private const val BAND_LOW_HZ = 20.0
    private const val BAND_HIGH_HZ = 150.0

    /** Кадр огибающей. */
    private const val FRAME_SEC = 0.01

    private const val MIN_BPM = 40.0
    private const val MAX_BPM = 240.0

    /** Короче этого записи анализ не идёт: нужно хотя бы два самых длинных периода. */
    private const val MIN_SECONDS = 60.0 / MIN_BPM * 2

    /** Пик, не ниже этой доли наибольшего, считается тем же ритмом (кратные периоды). */
    private const val PEAK_SHARE = 0.85

    /** Верх спектра для показа. */
    private const val SPECTRUM_MAX_HZ = 300.0

    /** Частота, до которой прореживается сигнал для спектра. */
    private const val SPECTRUM_RATE_HZ = 1000

    fun analyze(samples: ShortArray, sampleRate: Int): PulseFix {
        if (sampleRate <= 0 || samples.size < MIN_SECONDS * sampleRate) return PulseFix.NONE
        val envelope = envelope(bandPass(samples, sampleRate), sampleRate)
        val n = envelope.size
        val mean = envelope.average()
        for (i in 0 until n) envelope[i] -= mean

        val minLag = (60.0 / MAX_BPM / FRAME_SEC).toInt()
        val maxLag = (60.0 / MIN_BPM / FRAME_SEC).toInt().coerceAtMost(n / 2)
        if (maxLag <= minLag + 2) return PulseFix.NONE
        // r[lag] — нормированная автокорреляция на перекрытии, от -1 до 1.
        val r = DoubleArray(maxLag + 2)
        for (lag in minLag - 1..maxLag + 1) {
            var xy = 0.0; var xx = 0.0; var yy = 0.0
            for (i in 0 until n - lag) {
                val a = envelope[i]; val b = envelope[i + lag]
                xy += a * b; xx += a * a; yy += b * b
            }
            r[lag] = if (xx > 0.0 && yy > 0.0) xy / sqrt(xx * yy) else 0.0
        }
        val peaks = (minLag..maxLag).filter { r[it] > r[it - 1] && r[it] >= r[it + 1] && r[it] > 0.0 }
        if (peaks.isEmpty()) return PulseFix.NONE
        val top = peaks.maxOf { r[it] }
        // Кратные периоды (2T, 3T) дают почти такой же пик, поэтому берётся самый короткий
        // из пиков, близких к наибольшему.
        val lag = peaks.first { r[it] >= top * PEAK_SHARE }
        // Уточнение положения пика по параболе через три соседние точки.
        val denom = r[lag - 1] - 2 * r[lag] + r[lag + 1]
        val shift = if (denom < 0.0) (0.5 * (r[lag - 1] - r[lag + 1]) / denom).coerceIn(-0.5, 0.5) else 0.0
        val periodSec = (lag + shift) * FRAME_SEC
        return PulseFix(60.0 / periodSec, r[lag].coerceIn(0.0, 1.0))
    }

    /**
     * Спектр амплитуд от 0 до [SPECTRUM_MAX_HZ] и ширина одного столбца в Гц.
     * Сигнал прореживается до ~1 кГц, поэтому секунда записи даёт столбцы по ~1 Гц.
     */
    fun spectrumUpTo(samples: ShortArray, sampleRate: Int): Pair<DoubleArray, Double> {
        if (sampleRate <= 0 || samples.isEmpty()) return DoubleArray(0) to 0.0
        val step = max(1, sampleRate / SPECTRUM_RATE_HZ)
        val n = samples.size / step
        if (n < 2) return DoubleArray(0) to 0.0
        val rate = sampleRate.toDouble() / step
        // Среднее по блоку — и прореживание, и грубый фильтр от наложения частот.
        val x = DoubleArray(n) { i ->
            var sum = 0.0
            for (j in i * step until (i + 1) * step) sum += samples[j]
            sum / step
        }
        val mean = x.average()
        for (i in 0 until n) x[i] = (x[i] - mean) * (0.5 - 0.5 * cos(2 * PI * i / (n - 1)))
        val binHz = rate / n
        val bins = minOf((SPECTRUM_MAX_HZ / binHz).toInt(), n / 2) + 1
        val out = DoubleArray(bins)
        for (k in 0 until bins) {
            // Поворот на каждый отсчёт вместо cos/sin на каждое умножение.
            val w = -2 * PI * k / n
            val cw = cos(w); val sw = sin(w)
            var c = 1.0; var s = 0.0
            var re = 0.0; var im = 0.0
            for (i in 0 until n) {
                re += x[i] * c; im += x[i] * s
                val nc = c * cw - s * sw
                s = c * sw + s * cw
                c = nc
            }
            out[k] = hypot(re, im) / n
        }
        return out to binHz
    }

    /** Полоса тонов сердца: ФВЧ на 20 Гц и два звена ФНЧ на 150 Гц. */
    private fun bandPass(samples: ShortArray, sampleRate: Int): DoubleArray {
        val dt = 1.0 / sampleRate
        val hp = 1.0 / (1.0 + 2 * PI * BAND_LOW_HZ * dt)
        val lp = 1.0 - exp(-2 * PI * BAND_HIGH_HZ * dt)
        val out = DoubleArray(samples.size)
        var prevX = 0.0; var high = 0.0; var low1 = 0.0; var low2 = 0.0
        for (i in samples.indices) {
            val x = samples[i].toDouble()
            high = hp * (high + x - prevX)
            prevX = x
            low1 += lp * (high - low1)
            low2 += lp * (low1 - low2)
            out[i] = low2
        }
        return out
    }

    /** Громкость (СКЗ) по кадрам [FRAME_SEC]. */
    private fun envelope(signal: DoubleArray, sampleRate: Int): DoubleArray {
        val frame = max(1, (sampleRate * FRAME_SEC).toInt())
        val count = signal.size / frame
        return DoubleArray(count) { f ->
            var sum = 0.0
            for (i in f * frame until (f + 1) * frame) sum += signal[i] * signal[i]
            sqrt(sum / frame)
        }
    }
}
