// Device stand-in for Robolectric: what one hardware encoder does with each buffer, replacing the codec itself.
package ru.cymeno.camera.device

import java.nio.ByteBuffer
import org.robolectric.shadows.ShadowMediaCodec

/**
 * The work of one encoder as Robolectric's MediaCodec shadow runs it: each queued input buffer
 * becomes one output buffer through [process], after the codec's format came through onConfigured.
 * [inputSize] and [outputSize] are the room of each of the codec's buffers.
 */
internal abstract class EncoderStream(val inputSize: Int, val outputSize: Int) : ShadowMediaCodec.CodecConfig.Codec {
    /** A fresh stream of the same kind, so that each codec keeps its own state. */
    abstract fun copy(): EncoderStream

    /** Asks for the next output to be a sync frame. */
    open fun requestSync() {}

    /** Whether the output last written into [output] is a sync frame. */
    open fun isSyncFrame(output: ByteBuffer): Boolean = false
}
