// Device stand-in for Robolectric: MediaCodec's sync-frame request and key-frame flag, which Robolectric's shadow leaves out.
package ru.cymeno.camera.device

import android.media.MediaCodec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's MediaCodec shadow, in which each codec runs its own copy of the registered
 * [EncoderStream], passes it PARAMETER_KEY_REQUEST_SYNC_FRAME and flags its sync frames with
 * BUFFER_FLAG_KEY_FRAME.
 */
@Implements(MediaCodec::class)
class ShadowDeviceMediaCodec : ShadowMediaCodec() {
    /** The codec work the parent shadow picked by name or type. */
    private var stream: EncoderStream?
        get() = ReflectionHelpers.getField<Any?>(this, "fakeCodec") as? EncoderStream
        set(value) = ReflectionHelpers.setField(this, "fakeCodec", value)

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        super.__constructor__(name, nameIsType, encoder)
        stream?.let { stream = it.copy() }
    }

    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any?>) {
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) stream?.requestSync()
    }

    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        val index = super.native_dequeueOutputBuffer(info, timeoutUs)
        if (index >= 0 && stream?.isSyncFrame(getBuffer(false, index)) == true) {
            info.flags = info.flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
        }
        return index
    }
}
