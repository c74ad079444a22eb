/*
 * Drives a pulse measurement end to end under Robolectric. The test grants the microphone
 * permission, replaces AudioRecord's input with thumps at 100 bpm, opens a seeded pet's pulse
 * metric and starts a measurement. It then expects a value from 98 to 102 on screen. Next it
 * switches the input to silence, starts again, stops while listening and expects the
 * could-not-hear message. The audio source is static shadow state, so each test clears it
 * afterwards.
 */
package com.zenranex.app.metric

import android.Manifest
import android.app.Application
import android.media.AudioRecord
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenranex.app.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import ru.zalravik.shared.MetricType

/** J17: the pulse metric's screen opens the measurement; the microphone hears heart thumps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class PulseJobTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** The microphone: [thumps] at [bpm] per minute, or silence; the sample clock lives here. */
    private fun microphone(bpm: Double?) {
        // Every AudioRecord the provider serves shares this one sample counter; each new call to
        // microphone starts a fresh counter at zero.
        var n = 0L
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (bpm == null) 0 else thumps(bpm, n++)
                    // A blocking read waits for its samples: here at 5× real time, so the screen
                    // gets its updates at a pace it can draw.
                    Thread.sleep(sizeInShorts * 200L / 44_100)
                    return sizeInShorts
                }
            }
        }
    }

    /**
     * Without this the source provider would outlive the test and feed the next one.
     */
    @After fun quiet() = ShadowAudioRecord.clearSource()

    @Test
    fun j17_pulseLocksNear100AndStopBeforeAReadingGivesUp() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        microphone(100.0)
        seedPet("Барсик")
        compose.openMetric("Барсик", MetricType.PULSE)
        compose.onNodeWithContentDescription("Измерить пульс по звуку").performClick()
        compose.clickText("Начать замер")
        // This wait is 60 s, twice the 30 s the shared helpers allow.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Ещё раз").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(
            compose.screenTexts().toString(),
            (98..102).any { compose.onAllNodesWithText(it.toString()).fetchSemanticsNodes().isNotEmpty() },
        )

        // Installed before the restart, so the second measurement hears only zeros and has no
        // rhythm to lock on.
        microphone(null)
        compose.clickText("Ещё раз")
        compose.waitOrTell("listening again") { compose.onAllNodesWithText("Стоп").fetchSemanticsNodes().isNotEmpty() }
        compose.clickText("Стоп")
        compose.waitForText("Ритм не удалось расслышать", substring = true)
    }

    companion object {
        @JvmStatic @BeforeClass fun local() = keepServerLocal()
    }
}
