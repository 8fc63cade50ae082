/*
 * Meets NdiSender without native code: open returns false, close and sends do nothing, and poll
 * reports zero connections and no tally.
 */
package ru.cymeno.camera.ndisend

/** No-op sender for builds without the NDI SDK. */
class StubNdiSender : NdiSender {
    override val sdkAvailable = false

    override fun open(sourceName: String) = false

    override fun close() = Unit

    override fun sendVideoUyvy(data: ByteArray, width: Int, height: Int, fps: Int) = Unit

    override fun sendAudioFltp(data: ByteArray, sampleRate: Int, channels: Int, samples: Int, channelStride: Int) = Unit

    override fun poll() = NdiLink()
}
