package ru.cymeno.camera.audio

import kotlin.math.sqrt

interface AudioSource {
    val id: String
    val displayName: String

    /**
     * Null means opening failed; MicLevelMeter still calls close afterwards.
     */
    fun open(): OpenedAudio?

    /** Fills [buffer] with PCM16 data; returns bytes read or negative on error. */
    fun read(buffer: ByteArray): Int

    fun close()
}

/** PCM16 little-endian samples → RMS level in 0..1. */
fun pcm16Level(buffer: ByteArray, size: Int): Float {
    // Drops an odd trailing byte; for example, size 5 reads two samples.
    val count = size and 1.inv()
    if (count < 2) return 0f
    var sum = 0.0
    var n = 0
    var i = 0
    while (i + 1 < count) {
        val s = ((buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)).toShort().toInt()
        sum += s.toDouble() * s.toDouble()
        n += 1
        i += 2
    }
    if (n == 0) return 0f
    // Full scale is 32768: a buffer of constant -32768 gives exactly 1.
    val rms = sqrt(sum / n) / 32768.0
    return rms.toFloat().coerceIn(0f, 1f)
}
