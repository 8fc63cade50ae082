package ru.cymeno.camera.ndi

/**
 * Bridge to the NDI SDK (senders only).
 *
 * Video rides as UYVY; audio rides as planar float32.
 *
 * Until the SDK is linked into the build, [sdkCompiledIn] is false and every call
 * is a safe no-op.
 */
object NativeNdi {
    /**
     * Reading loaded forces the bridge library to load before any external function below is
     * called.
     */
    init {
        NdiBridgeLoader.loaded
    }

    /** True when the bridge was compiled against the SDK — i.e. broadcasting works. */
    fun sdkCompiledIn(): Boolean = NdiBridgeLoader.loaded && nativeSdkCompiledIn()

    /**
     * With no bridge loaded no native call is made, and this fixed message takes the place of the
     * native error text.
     */
    fun lastError(): String = if (NdiBridgeLoader.loaded) nativeLastError() else "NDI SDK is not linked into this build."

    /** 0 on success. */
    fun initialize(): Int = if (NdiBridgeLoader.loaded) nativeInitialize() else 1

    /** Handle (0 on failure). */
    fun createSender(name: String): Long =
        if (NdiBridgeLoader.loaded) nativeCreateSender(name) else 0L

    /**
     * Zero is the failure handle from createSender, so it is never passed to native code.
     */
    fun destroySender(handle: Long) {
        if (NdiBridgeLoader.loaded && handle != 0L) nativeDestroySender(handle)
    }

    /** [stride] is the number of bytes per row of [data]. */
    fun sendVideoUyvy(handle: Long, data: ByteArray, width: Int, height: Int, stride: Int, frameRateN: Int, frameRateD: Int): Int =
        if (NdiBridgeLoader.loaded) nativeSendVideoUyvy(handle, data, width, height, stride, frameRateN, frameRateD) else -1

    /** [data] is planar float32; [channelStride] is the byte distance between channel planes. */
    fun sendAudioFltp(handle: Long, data: ByteArray, sampleRate: Int, channels: Int, samples: Int, channelStride: Int): Int =
        if (NdiBridgeLoader.loaded) nativeSendAudioFltp(handle, data, sampleRate, channels, samples, channelStride) else -1

    /** [connections, program tally (0/1), preview tally (0/1)] */
    fun poll(handle: Long): IntArray =
        if (NdiBridgeLoader.loaded && handle != 0L) nativePoll(handle) else intArrayOf(0, 0, 0)

    /**
     * Calling these without ndi_bridge loaded throws UnsatisfiedLinkError, so every public wrapper
     * checks NdiBridgeLoader.loaded first.
     */
    private external fun nativeSdkCompiledIn(): Boolean
    private external fun nativeLastError(): String
    private external fun nativeInitialize(): Int
    private external fun nativeCreateSender(name: String): Long
    private external fun nativeDestroySender(handle: Long)
    private external fun nativeSendVideoUyvy(handle: Long, data: ByteArray, width: Int, height: Int, stride: Int, frameRateN: Int, frameRateD: Int): Int
    private external fun nativeSendAudioFltp(handle: Long, data: ByteArray, sampleRate: Int, channels: Int, samples: Int, channelStride: Int): Int
    private external fun nativePoll(handle: Long): IntArray
}
