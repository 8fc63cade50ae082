// Device stand-in for Robolectric: a software AAC encoder's output, replacing the codec.
package ru.cymeno.camera.device

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer

/**
 * AAC-like frames: each input buffer of 16-bit PCM becomes a frame as long as the configured bit
 * rate gives its samples, taken evenly from the input. The output format carries the AAC-LC
 * AudioSpecificConfig of the configured rate and channels as csd-0.
 */
internal class AudioStream : EncoderStream(16 * 1024, 16 * 1024) {
    private var bytesPerSecond = 0
    private var frameBytes = 0

    override fun copy() = AudioStream()

    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        bytesPerSecond = format.getNumber(MediaFormat.KEY_BIT_RATE, 128_000).toInt() / 8
        frameBytes = sampleRate * channels * 2
        // Object type 2 (LC) in 5 bits, the rate's index in 4, the channels in 4, 3 zero bits. The
        // codec list admits only the rates of the table.
        val index = RATES.indexOf(sampleRate)
        val config = (2 shl 11) or (index shl 7) or (channels shl 3)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf((config shr 8).toByte(), config.toByte())))
    }

    override fun process(input: ByteBuffer, output: ByteBuffer) {
        val size = input.remaining()
        if (size == 0) return
        // Example: 8192 bytes of 48 kHz stereo last 42.7 ms, which 192 kbit/s fill with 1024 bytes.
        val length = (size.toLong() * bytesPerSecond / frameBytes).toInt().coerceIn(1, output.remaining())
        val start = input.position()
        for (i in 0 until length) output.put(input.get(start + (i.toLong() * size / length).toInt()))
    }

    private companion object {
        /** The sampling frequencies an AudioSpecificConfig indexes. */
        val RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
