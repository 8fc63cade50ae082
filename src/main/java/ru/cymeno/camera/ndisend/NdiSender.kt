package ru.cymeno.camera.ndisend

import android.content.Context

import ru.cymeno.camera.ndi.NativeNdi

interface NdiSender {
    /** True when the native library can actually broadcast (false in stub builds). */
    val sdkAvailable: Boolean

    /**
     * Returns false when no sender could be created; sends after a failed open are dropped.
     */
    fun open(sourceName: String): Boolean

    fun close()

    /** Current number of receivers and the program/preview tally state. */
    fun poll(): NdiLink

    /**
     * HxNdiSender and StubNdiSender ignore these frames.
     */
    fun sendVideoUyvy(data: ByteArray, width: Int, height: Int, fps: Int)

    fun sendAudioFltp(data: ByteArray, sampleRate: Int, channels: Int, samples: Int, channelStride: Int)

    /**
     * Sends one compressed frame.
     * @return a negative value when compressed sending is unsupported or failed
     */
    fun sendCompressed(
        data: ByteArray,
        extra: ByteArray,
        width: Int,
        height: Int,
        fps: Int,
        hevc: Boolean,
        keyframe: Boolean,
        ptsUs: Long,
    ): Int = -1

    /**
     * True when the next compressed frame should be a keyframe.
     */
    fun keyframeRequired(width: Int, height: Int, fps: Int, hevc: Boolean): Boolean = false
}

/** The full SDK-backed sender when available, otherwise a no-op sender. */
fun createNdiSender(context: Context): NdiSender =
    if (NativeNdi.sdkCompiledIn()) SdkNdiSender(context) else StubNdiSender()
