package ru.cymeno.camera.audio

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
