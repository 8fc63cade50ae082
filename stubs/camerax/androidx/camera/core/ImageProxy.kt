// Stand-in for CameraX's ImageProxy, for running under Robolectric: one YUV_420_888 frame.
package androidx.camera.core

import android.graphics.Rect
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/** A frame lent to an analyzer; [close] hands its buffers back for the next frame. */
class ImageProxy internal constructor(
    val width: Int,
    val height: Int,
    val cropRect: Rect,
    val imageInfo: ImageInfo,
    /** Y, U, V. */
    val planes: Array<PlaneProxy>,
    private val onClose: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) onClose()
    }

    class PlaneProxy internal constructor(
        val buffer: ByteBuffer,
        val rowStride: Int,
        val pixelStride: Int,
    )
}
