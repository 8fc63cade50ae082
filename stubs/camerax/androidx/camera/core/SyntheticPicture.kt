// Picture source of the CameraX stand-in, for running under Robolectric: what a camera would see.
package androidx.camera.core

import android.hardware.camera2.CameraCharacteristics
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A YUV_420_888 frame of diagonal stripes that move a little each frame: they fall to the right
 * on a back lens and to the left on a front one, with a bluish or a warm tint. Exposure
 * compensation and the torch lighten it, zoom widens the stripes. Rows are padded to 64 bytes and
 * the chroma is interleaved V/U (pixel stride 2), as camera buffers commonly are.
 */
internal class SyntheticPicture(private val info: CameraInfo, val width: Int, val height: Int) {
    /** False while an analyzer holds the frame drawn last. */
    val free = AtomicBoolean(true)

    private val rowStride = (width + 63) and 63.inv()
    private val luma = ByteBuffer.allocateDirect(rowStride * height)
    private val chroma = ByteBuffer.allocateDirect(rowStride * height / 2)
    private val ramp = ByteArray(width + height + 256)
    private val chromaRow = ByteArray(width)
    private val front = info.lensFacing == CameraCharacteristics.LENS_FACING_FRONT
    private var frame = 0

    fun draw() {
        val zoom = info.zoomState.value?.zoomRatio ?: 1f
        val exposure = info.exposureState
        val ev = exposure.exposureCompensationIndex * exposure.exposureCompensationStep.toFloat()
        val lift = (ev * 24).toInt() + if (info.torchOn) 40 else 0
        for (i in ramp.indices) {
            val phase = (i / zoom).toInt() and 255
            val wave = if (phase < 128) phase * 2 else (255 - phase) * 2
            ramp[i] = (16 + wave * 7 / 8 + lift).coerceIn(16, 235).toByte()
        }
        val shift = (frame * 4) and 255
        for (row in 0 until height) {
            luma.position(row * rowStride)
            luma.put(ramp, (if (front) height - 1 - row else row) + shift, width)
        }

        val drift = (frame / 2) % 32 - 16
        val u = (if (front) 100 else 160) + drift
        val v = (if (front) 165 else 110) - drift
        for (x in 0 until width step 2) {
            chromaRow[x] = v.toByte()
            chromaRow[x + 1] = u.toByte()
        }
        for (row in 0 until height / 2) {
            chroma.position(row * rowStride)
            chroma.put(chromaRow)
        }
        frame++
    }

    /** Y, U and V over the drawn buffers. */
    fun planes(): Array<ImageProxy.PlaneProxy> = arrayOf(
        ImageProxy.PlaneProxy(luma.duplicate().apply { rewind() }, rowStride, 1),
        ImageProxy.PlaneProxy(chromaPlane(1), rowStride, 2),
        ImageProxy.PlaneProxy(chromaPlane(0), rowStride, 2),
    )

    /** The samples from [offset] on, up to the last one of the last row. */
    private fun chromaPlane(offset: Int): ByteBuffer = chroma.duplicate().apply {
        position(offset)
        limit(offset + rowStride * (height / 2 - 1) + width - 1)
    }.slice()
}
