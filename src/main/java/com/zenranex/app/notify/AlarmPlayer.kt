package com.zenranex.app.notify

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Звук и вибрация будильника о критичном лекарстве, одни на весь процесс.
 *
 * Канал `medication_alarm_v2` беззвучен намеренно: звучит отсюда, потоком будильника, по кругу,
 * пока кто-нибудь не вызовет [stop] (приёмник или AlarmActivity).
 */
object AlarmPlayer {

    private val VIBRATION = longArrayOf(0, 800, 600)

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    /** Уже звенящий будильник второй раз не запускается. */
    @Synchronized
    fun start(context: Context) {
        if (player != null || vibrator != null) return
        val app = context.applicationContext
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // A sound that fails to load leaves only the vibration.
        player = uri?.let {
            val mp = MediaPlayer()
            try {
                mp.setAudioAttributes(attributes)
                mp.setDataSource(app, it)
                mp.isLooping = true
                mp.prepare()
                mp.start()
                mp
            } catch (_: Throwable) {
                mp.release()
                null
            }
        }
        vibrator = app.getSystemService(Vibrator::class.java)?.takeIf { it.hasVibrator() }?.also { v ->
            runCatching { v.vibrate(VibrationEffect.createWaveform(VIBRATION, 0), attributes) }
        }
    }

    /** Можно звать сколько угодно раз: без звонка ничего не делает. */
    @Synchronized
    fun stop() {
        player?.let { mp ->
            runCatching { mp.stop() }
            mp.release()
        }
        player = null
        vibrator?.let { runCatching { it.cancel() } }
        vibrator = null
    }
}
