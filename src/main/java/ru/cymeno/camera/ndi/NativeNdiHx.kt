package ru.cymeno.camera.ndi

/**
 * Bridge to the NDI Advanced SDK, which carries compressed (HX) video.
 *
 * Degrades to no-ops when either the SDK library or the bridge library is missing.
 */
object NativeNdiHx {
    /**
     * Each load is tried once, on first use of the object; a missing library leaves the flag false
     * instead of throwing.
     */
    val libraryPresent = try { System.loadLibrary("ndi_advanced"); true } catch (e: UnsatisfiedLinkError) { false }
    /**
     * Initializers run in declaration order, so ndi_advanced is tried before this bridge.
     */
    private val bridgePresent = try { System.loadLibrary("ndi_hx"); true } catch (e: UnsatisfiedLinkError) { false }

    /** True when the Advanced SDK is loaded and compiled into the bridge — i.e. HX works. */
    fun available(): Boolean = libraryPresent && bridgePresent && nativeCompiled()

    /**
     * lastError and probe need only the bridge, not the SDK library, so they can still report why
     * available() is false.
     */
    fun lastError(): String = if (!bridgePresent) "NDI Advanced SDK is not in this build." else nativeLastError()

    /** [vendorConfig] is the vendor JSON; pass null to leave NDI at its defaults. */
    fun probe(name: String, vendorConfig: String?): String =
        if (!bridgePresent) "sdk-missing" else nativeProbe(name, vendorConfig)

    /**
     * Opening also requires nativeCompiled(); 0 means no sender was created.
     */
    fun open(name: String, vendorConfig: String?): Long =
        if (!available()) 0L else nativeOpen(name, vendorConfig)

    fun close(handle: Long) {
        if (bridgePresent && handle != 0L) nativeClose(handle)
    }

    fun sendCompressed(
        handle: Long, data: ByteArray, extra: ByteArray,
        width: Int, height: Int, fps: Int, hevc: Boolean, keyframe: Boolean, ptsUs: Long,
    ): Int = if (available() && handle != 0L) {
        // The frame rate goes as fps/1, so only whole rates can be expressed, e.g. 30 becomes
        // 30/1.
        nativeSendCompressed(
            handle, data, extra,
            width, height, fps, 1, hevc, keyframe, ptsUs,
        )
    } else -1

    fun sendAudio(handle: Long, data: ByteArray, sampleRate: Int, channels: Int, samples: Int, channelStride: Int): Int =
        if (available() && handle != 0L) nativeSendAudio(handle, data, sampleRate, channels, samples, channelStride) else -1

    /** [connections, program tally (0/1), preview tally (0/1)] */
    fun poll(handle: Long): IntArray =
        if (bridgePresent && handle != 0L) nativePoll(handle) else intArrayOf(0, 0, 0)

    /** True when the next compressed frame should be a keyframe. */
    fun keyframeRequired(handle: Long, width: Int, height: Int, fps: Int, hevc: Boolean): Boolean =
        if (available() && handle != 0L) nativeKeyframeRequired(handle, width, height, fps, hevc) else false

    /**
     * These are called only after bridgePresent, or the stricter available(), has been checked.
     */
    private external fun nativeCompiled(): Boolean
    private external fun nativeLastError(): String
    private external fun nativeProbe(name: String, vendorConfig: String?): String
    private external fun nativeOpen(name: String, vendorConfig: String?): Long
    private external fun nativeClose(handle: Long)
    private external fun nativeSendCompressed(
        handle: Long, data: ByteArray, extra: ByteArray,
        width: Int, height: Int, fpsN: Int, fpsD: Int, hevc: Boolean, keyframe: Boolean, ptsUs: Long,
    ): Int
    private external fun nativeSendAudio(handle: Long, data: ByteArray, sampleRate: Int, channels: Int, samples: Int, channelStride: Int): Int
    private external fun nativePoll(handle: Long): IntArray
    private external fun nativeKeyframeRequired(handle: Long, width: Int, height: Int, fps: Int, hevc: Boolean): Boolean
}
