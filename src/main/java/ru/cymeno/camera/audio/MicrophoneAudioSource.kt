/*
 * Opens the microphone for 16-bit PCM by trying rate and channel layouts in order, keeping the
 * first recorder that starts. read pulls from it; close stops and releases it, after which read
 * returns -1.
 */
package ru.cymeno.camera.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

class MicrophoneAudioSource : AudioSource {
    override val id = "microphone"
    override val displayName = "Микрофон телефона"

    private var record: AudioRecord? = null

    @SuppressLint("MissingPermission")
    override fun open(): OpenedAudio? {
        // Tried in order: e.g. without stereo at 48000 Hz, mono 48000 is tried next, then mono
        // 44100.
        val candidates = listOf(
            48_000 to AudioFormat.CHANNEL_IN_STEREO,
            48_000 to AudioFormat.CHANNEL_IN_MONO,
            44_100 to AudioFormat.CHANNEL_IN_MONO,
        )
        for ((rate, mask) in candidates) {
            val minSize = AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT)
            // A negative size marks an unsupported combination.
            if (minSize <= 0) continue
            val rec = try {
                AudioRecord(
                    MediaRecorder.AudioSource.CAMCORDER,
                    rate,
                    mask,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minSize * 2,
                )
            } catch (e: IllegalArgumentException) {
                continue
            } catch (e: SecurityException) {
                // Missing permission would fail every candidate, so give up at once.
                return null
            }
            // The recorder can be built yet unusable; release frees it before the next try.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release()
                continue
            }
            try {
                rec.startRecording()
                record = rec
                return OpenedAudio(
                    rate,
                    if (mask == AudioFormat.CHANNEL_IN_STEREO) 2 else 1,
                )
            } catch (e: IllegalStateException) {
                rec.release()
                return null
            }
        }
        return null
    }

    override fun read(buffer: ByteArray): Int {
        val rec = record ?: return -1
        return rec.read(buffer, 0, buffer.size)
    }

    override fun close() {
        val rec = record ?: return
        record = null
        try {
            // Stopping a recorder that is not recording throws; it is ignored so release still
            // runs.
            rec.stop()
        } catch (_: IllegalStateException) {
        }
        rec.release()
    }
}
