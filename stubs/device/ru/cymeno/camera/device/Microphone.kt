// Device stand-in for Robolectric: the phone's microphone hearing a steady tone, replacing the audio input.
package ru.cymeno.camera.device

import android.media.AudioRecord
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Gives every AudioRecord a 440 Hz tone at -12 dBFS on all its channels, as 16-bit PCM at its own
 * rate. Like a real input, a blocking read waits until its samples have been heard in real time.
 */
internal class Microphone : ShadowAudioRecord.AudioRecordSourceProvider {
    private val tones = Collections.synchronizedMap(WeakHashMap<AudioRecord, Tone>())

    override fun get(record: AudioRecord): ShadowAudioRecord.AudioRecordSource =
        tones.getOrPut(record) { Tone(record.sampleRate, record.channelCount) }

    private class Tone(private val sampleRate: Int, private val channels: Int) : ShadowAudioRecord.AudioRecordSource {
        /** Frames given so far, counted from the first read. */
        private var frames = 0L
        private var startNanos = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (startNanos == 0L) startNanos = System.nanoTime()
            var count = sizeInBytes / (2 * channels)
            val dueNanos = startNanos + ((frames + count) * 1e9 / sampleRate).roundToLong()
            val waitNanos = dueNanos - System.nanoTime()
            if (waitNanos > 0) {
                if (isBlocking) {
                    Thread.sleep(waitNanos / 1_000_000, (waitNanos % 1_000_000).toInt())
                } else {
                    // Without blocking, only the frames heard by now.
                    count = (((System.nanoTime() - startNanos) * sampleRate / 1_000_000_000L) - frames).toInt().coerceIn(0, count)
                }
            }
            var at = offsetInBytes
            repeat(count) {
                val sample = (AMPLITUDE * sin(2 * PI * FREQUENCY * frames / sampleRate)).toInt()
                repeat(channels) {
                    audioData[at++] = sample.toByte()
                    audioData[at++] = (sample shr 8).toByte()
                }
                frames++
            }
            return count * 2 * channels
        }
    }

    private companion object {
        const val FREQUENCY = 440.0
        /** A quarter of full scale, -12 dBFS. */
        const val AMPLITUDE = 32767 / 4.0
    }
}
