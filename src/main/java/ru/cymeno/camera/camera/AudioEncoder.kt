/*
 * Encodes raw PCM into AAC-LC through MediaCodec and passes output format changes and encoded
 * frames to the two callbacks. Callers call start with a rate and channel count, feed PCM through
 * queue, then call stop. All three hold one lock, so calls from different threads never interleave
 * with codec work. Each queue call fills input buffers, stamps them from a running frame count and
 * drains any ready output before returning.
 */
package ru.cymeno.camera.camera

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log

class AudioEncoder(
    private val onFormat: (MediaFormat) -> Unit,
    private val onSample: (ByteArray, Long) -> Unit,
) {
    private var codec: MediaCodec? = null
    private val lock = Any()
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Counts frames queued since the last successful start and is the only source of input
     * timestamps.
     */
    private var queuedSamples = 0L
    var sampleRate = 48_000
        private set
    var channelCount = 1
        private set

    fun start(sampleRate: Int, channelCount: Int): Boolean {
        synchronized(lock) {
            // Releases any running codec first, so start can be called again to reconfigure
            // without leaking an encoder.
            stopLocked()
            this.sampleRate = sampleRate
            this.channelCount = channelCount
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                channelCount,
            ).apply {
                setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, 192_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
            }
            val created = try {
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            } catch (error: Exception) {
                Log.e(TAG, "aac encoder", error)
                // On failure codec stays null, so queue silently does nothing until a later start
                // succeeds.
                return false
            }
            try {
                created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                created.start()
            } catch (error: Exception) {
                Log.e(TAG, "aac configure", error)
                created.release()
                return false
            }
            codec = created
            queuedSamples = 0
            return true
        }
    }

    fun queue(pcm: ByteArray, size: Int) {
        synchronized(lock) {
            val encoder = codec ?: return
            var offset = 0
            while (offset < size) {
                val inputIndex = encoder.dequeueInputBuffer(10_000)
                // If no input buffer frees within 10 ms, the rest of this PCM chunk is dropped.
                if (inputIndex < 0) break
                val input = encoder.getInputBuffer(inputIndex) ?: break
                input.clear()
                val write = minOf(input.remaining(), size - offset)
                input.put(pcm, offset, write)
                // Assumes two bytes per sample: stereo with 4096 bytes gives 4096 / 4 = 1024
                // frames.
                val samples = write / (channelCount * 2).coerceAtLeast(2)
                // Timestamp in microseconds from frames already queued: 48,000 frames at 48,000 Hz
                // gives 1,000,000 µs.
                val pts = queuedSamples * 1_000_000L / sampleRate
                queuedSamples += samples
                encoder.queueInputBuffer(inputIndex, 0, write, pts, 0)
                offset += write
                // Draining after every input buffer keeps output from backing up and stalling
                // input.
                drainLocked(encoder)
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            stopLocked()
        }
    }

    private fun drainLocked(current: MediaCodec) {
        while (true) {
            // A timeout of zero makes draining non-blocking; it stops as soon as nothing is ready.
            val outputIndex = current.dequeueOutputBuffer(bufferInfo, 0)
            when {
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                    onFormat(current.outputFormat)
                outputIndex >= 0 -> {
                    val output = current.getOutputBuffer(outputIndex)
                    // Codec-config buffers are skipped here; only encoded frames reach onSample.
                    val configuration = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    if (output != null && bufferInfo.size > 0 && !configuration) {
                        val bytes = ByteArray(bufferInfo.size)
                        output.position(bufferInfo.offset)
                        output.limit(bufferInfo.offset + bufferInfo.size)
                        output.get(bytes)
                        onSample(bytes, bufferInfo.presentationTimeUs)
                    }
                    current.releaseOutputBuffer(outputIndex, false)
                }
                else -> return
            }
        }
    }

    private fun stopLocked() {
        val current = codec
        codec = null
        if (current != null) {
            try {
                // Failures from stop are ignored so that release still runs.
                current.stop()
            } catch (_: Exception) {
            }
            current.release()
        }
    }

    companion object {
        private const val TAG = "PirogovCam"
    }
}
