/*
 * Streams mono 16-bit PCM from the microphone as a cold Flow of sample blocks, run on the IO
 * dispatcher. Each collection opens its own AudioRecord, using the unprocessed source when the
 * device reports support and voice recognition otherwise. It then reads 100 ms blocks in a loop
 * until the collector is cancelled, and the finally block stops and releases the recorder.
 */
package com.zenranex.app.data.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive

/**
 * Запись сердцебиения с микрофона.
 *
 * Пишем 44100 Гц, моно, PCM 16 бит.
 *
 * Захват идёт по [MediaRecorder.AudioSource.UNPROCESSED], когда устройство его поддерживает;
 * иначе — по VOICE_RECOGNITION. [unprocessedSupported] показывает, что поддерживается.
 */
class HeartRecorder(private val context: Context) {

    val sampleRate = 44_100

    /**
     * Read once, on first access. A missing AudioManager, or any property value other than the
     * string "true", gives false.
     */
    val unprocessedSupported: Boolean by lazy {
        context.getSystemService(AudioManager::class.java)
            ?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
    }

    private val audioSource: Int
        get() = if (unprocessedSupported) MediaRecorder.AudioSource.UNPROCESSED
        else MediaRecorder.AudioSource.VOICE_RECOGNITION

    /** Отдаёт блоки отсчётов, пока идёт сбор. Остановка — отмена подписки. */
    fun record(): Flow<ShortArray> = flow {
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive result means the platform rejected these parameters or reported an error,
        // so collection fails before any recorder exists.
        require(minBuffer > 0) { "Микрофон недоступен" }

        // The internal buffer is four times the minimum reported above.
        val record = AudioRecord(
            audioSource,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuffer * 4,
        )
        try {
            // This check sits inside try, so a recorder that failed to initialise is still
            // released by the finally block.
            check(record.state == AudioRecord.STATE_INITIALIZED) { "Не удалось открыть микрофон" }
            record.startRecording()
            // 44100 / 10 = 4410 samples, which is 100 ms at this rate.
            val buffer = ShortArray(sampleRate / 10) // блок 100 мс
            while (currentCoroutineContext().isActive) {
                val read = record.read(buffer, 0, buffer.size)
                // Zero or negative results (error codes) are skipped. copyOf emits a fresh array
                // of only the filled part, because buffer is reused by the next read.
                if (read > 0) emit(buffer.copyOf(read))
            }
        } finally {
            // stop can throw if recording never started, for example after the check failed.
            // Wrapping it keeps release reachable.
            runCatching { record.stop() }
            record.release()
        }
    }.flowOn(Dispatchers.IO)
}
