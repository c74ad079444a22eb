/*
 * Checks PulseAnalyzer on eight seconds of synthetic audio at RATE. PulseFix.readingOf turns each
 * result into a reading, or null. The same thumps generator feeds PulseJobTest's fake microphone,
 * so changing its shape changes both tests.
 */
package com.zenranex.app.metric

import com.zenranex.app.domain.audio.PulseAnalyzer
import com.zenranex.app.domain.audio.PulseFix
import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

private const val RATE = 44_100

/**
 * Sample [n] of heart sounds at [bpm]: a 50 Hz thump (S1) and a weaker 70 Hz one (S2) a third
 * of the beat later, each dying away within tens of milliseconds.
 */
internal fun thumps(bpm: Double, n: Long): Short {
    // At 60 bpm the period is 1 s and S2 starts at phase 0.333 s; at 120 bpm the period is 0.5 s
    // and S2 starts at 0.167 s.
    val period = 60.0 / bpm
    val phase = (n.toDouble() / RATE) % period
    var v = 0.0
    if (phase < 0.08) v += 8000 * exp(-phase / 0.02) * sin(2 * PI * 50 * phase)
    val s2 = phase - period / 3
    if (s2 >= 0 && s2 < 0.06) v += 4000 * exp(-s2 / 0.015) * sin(2 * PI * 70 * s2)
    return v.toInt().toShort()
}

class PulseAnalyzerTest {
    private fun eightSeconds(sample: (Long) -> Short) = ShortArray(8 * RATE) { sample(it.toLong()) }

    @Test
    fun findsTheRepetitionRateOfHeartSounds() {
        for (bpm in listOf(60.0, 120.0)) {
            // Seeded by the rate (60, then 120), so every run hears the same noise; its spread of
            // 1500 stays well under S1's peak of 8000.
            val noise = Random(bpm.toLong())
            val fix = PulseAnalyzer.analyze(eightSeconds { (thumps(bpm, it) + noise.nextGaussian() * 1500).toInt().toShort() }, RATE)
            val reading = PulseFix.readingOf(fix, 8.0)!!
            assertEquals(bpm, reading.bpm.toDouble(), 1.0)
            assert(PulseFix.locked(reading, 8.0))
        }
    }

    @Test
    fun noiseGivesNoReading() {
        val noise = Random(7)
        val fix = PulseAnalyzer.analyze(eightSeconds { (noise.nextGaussian() * 5000).toInt().toShort() }, RATE)
        assertNull(PulseFix.readingOf(fix, 8.0))
    }
}
