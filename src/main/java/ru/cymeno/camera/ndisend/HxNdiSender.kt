/*
 * Sends compressed video (HEVC when hevc is set) and audio through NativeNdiHx, using the native
 * handle that open stores and close resets to zero. open pins the shared NsdManager and passes the
 * vendor JSON, which is null while no vendor ID is set. Raw UYVY frames are dropped. Each send and
 * poll copies the handle into a local first, so its check and native call use one value.
 */
package ru.cymeno.camera.ndisend

import android.content.Context
import android.util.Log

import ru.cymeno.camera.domain.hxAccessUnit
import ru.cymeno.camera.ndi.NativeNdiHx

/**
 * NDI HX source backed by the NDI Advanced SDK.
 */
class HxNdiSender(private val context: Context) : NdiSender {
    /**
     * 0 means not open, and every send and poll returns early on it.
     */
    private var handle = 0L
    override val sdkAvailable get() = NativeNdiHx.available()

    override fun open(sourceName: String): Boolean {
        if (!sdkAvailable) return false
        NdiDiscoveryAnchor.hold(context)
        handle = NativeNdiHx.open(sourceName, NdiVendor.configJson())
        if (handle == 0L) Log.e(TAG, "HX create failed: ${NativeNdiHx.lastError()}")
        return handle != 0L
    }

    override fun close() {
        val closing = handle
        // Zeroed before the native close, so later calls see the sender as closed.
        handle = 0L
        if (closing != 0L) NativeNdiHx.close(closing)
    }

    // This sender only carries compressed video; raw UYVY frames are ignored.
    override fun sendVideoUyvy(data: ByteArray, width: Int, height: Int, fps: Int) = Unit

    override fun sendAudioFltp(data: ByteArray, sampleRate: Int, channels: Int, samples: Int, channelStride: Int) {
        val current = handle
        if (current == 0L || data.isEmpty()) return
        NativeNdiHx.sendAudio(current, data, sampleRate, channels, samples, channelStride)
    }

    override fun sendCompressed(
        data: ByteArray,
        extra: ByteArray,
        width: Int,
        height: Int,
        fps: Int,
        hevc: Boolean,
        keyframe: Boolean,
        ptsUs: Long,
    ): Int {
        val current = handle
        // -2 marks a closed sender or an empty frame, apart from the -1 NativeNdiHx returns when
        // HX is unavailable.
        if (current == 0L || data.isEmpty()) return -2
        // Build the access unit, with the parameter sets in front on keyframes.
        val withParameterSets = hxAccessUnit(data, extra, keyframe)
        // The parameter sets also go along as ancillary data, on keyframes only.
        val payload = if (keyframe) extra else ByteArray(0)
        // NativeNdiHx sends the rate as fps/1, and the native result is returned unchanged.
        return NativeNdiHx.sendCompressed(
            current,
            withParameterSets,
            payload,
            width,
            height,
            fps,
            hevc,
            keyframe,
            ptsUs,
        )
    }

    override fun poll(): NdiLink {
        val current = handle
        if (current == 0L) return NdiLink()
        val state = NativeNdiHx.poll(current)
        // A missing array entry counts as 0, and a tally is on only when its entry is exactly 1.
        return NdiLink(
            connections = state.getOrElse(0) { 0 },
            program = state.getOrElse(1) { 0 } == 1,
            preview = state.getOrElse(2) { 0 } == 1,
        )
    }

    /**
     * Reads the field directly; with handle 0, NativeNdiHx returns false.
     */
    override fun keyframeRequired(width: Int, height: Int, fps: Int, hevc: Boolean): Boolean =
        NativeNdiHx.keyframeRequired(handle, width, height, fps, hevc)

    fun failureText(): String = NativeNdiHx.lastError()

    private companion object {
        const val TAG = "StudioSender"
    }
}
