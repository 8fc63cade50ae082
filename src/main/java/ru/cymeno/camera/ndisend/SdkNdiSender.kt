/*
 * Sends raw UYVY video and planar float audio through NativeNdi, keyed by the handle that open
 * creates and close destroys. open must run first: it checks the SDK, pins the shared NsdManager,
 * initializes the SDK and creates the sender, logging lastError and returning false at the first
 * step that fails. Compressed frames get the interface default of -1.
 */
package ru.cymeno.camera.ndisend

import android.content.Context
import android.util.Log

import ru.cymeno.camera.ndi.NativeNdi

/** Sender backed by the NDI SDK; open() returns false on any failure. */
class SdkNdiSender(private val context: Context) : NdiSender {
    private var handle = 0L

    override val sdkAvailable: Boolean get() = NativeNdi.sdkCompiledIn()

    override fun open(sourceName: String): Boolean {
        if (!sdkAvailable) return false
        NdiDiscoveryAnchor.hold(context)
        // initialize returns 0 on success and runs on every open, before the sender is created.
        if (NativeNdi.initialize() != 0) {
            Log.e(TAG, "NDI initialize failed: ${NativeNdi.lastError()}")
            return false
        }
        handle = NativeNdi.createSender(sourceName)
        if (handle == 0L) {
            Log.e(TAG, "NDI create failed: ${NativeNdi.lastError()}")
            return false
        }
        return true
    }

    override fun close() {
        val closing = handle
        handle = 0L
        if (closing != 0L) NativeNdi.destroySender(closing)
    }

    override fun sendVideoUyvy(data: ByteArray, width: Int, height: Int, fps: Int) {
        val current = handle
        // UYVY is width*2 bytes per row.
        if (current != 0L && data.isNotEmpty()) {
            // The frame rate goes out as the ratio fps/1, so 30 becomes 30/1.
            NativeNdi.sendVideoUyvy(current, data, width, height, width * 2, fps, 1)
        }
    }

    override fun sendAudioFltp(data: ByteArray, sampleRate: Int, channels: Int, samples: Int, channelStride: Int) {
        val current = handle
        if (current != 0L && data.isNotEmpty()) {
            NativeNdi.sendAudioFltp(current, data, sampleRate, channels, samples, channelStride)
        }
    }

    override fun poll(): NdiLink {
        val current = handle
        if (current == 0L) return NdiLink()
        val state = NativeNdi.poll(current)
        return NdiLink(
            connections = state.getOrElse(0) { 0 },
            program = state.getOrElse(1) { 0 } == 1,
            preview = state.getOrElse(2) { 0 } == 1,
        )
    }

    private companion object { const val TAG = "StudioSender" }
}
