/*
 * Runs the native YUV conversions on one tiny frame whose luma and chroma values are all distinct,
 * so each expected array shows where every input byte lands. The three source buffers are shared
 * by all tests and only read. Each test writes into a fresh zeroed direct destination and reads it
 * back. The @Before check fails every test with a message when the native library can't be loaded.
 */
package ru.cymeno.camera.ndi

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The ndi_bridge conversions on a 4×2 YUV_420_888 frame, as the pipeline calls them:
 *
 *     Y  0 1 2 3     U 10 11   V 20 21   (U and V with pixel stride 2)
 *        4 5 6 7
 */
class NativeYuvTest {
    private val y = direct(0, 1, 2, 3, 4, 5, 6, 7)
    /**
     * With pixel stride 2, a row of two chroma samples needs only 3 bytes, and the middle 0 is
     * skipped.
     */
    private val u = direct(10, 0, 11)
    private val v = direct(20, 0, 21)

    @Before
    fun loaded() = assertTrue("ndi_bridge not on java.library.path", NativeYuv.available())

    @Test
    fun convertRotatesClockwiseIntoNv12() {
        val dst = ByteBuffer.allocateDirect(12)
        // A clockwise quarter turn makes the frame 2 wide and 4 tall, each new row being an old
        // column read bottom-up. The chroma pair becomes a column, 10 20 / 11 21, for 8 + 4 = 12
        // bytes.
        assertEquals(12, NativeYuv.convert(y, 4, 1, u, 4, 2, v, 4, 2, 4, 2, 0, 0, 4, 2, 90, false, true, dst))
        assertArrayEquals(bytes(4, 0, 5, 1, 6, 2, 7, 3, 10, 20, 11, 21), contents(dst, 12))
    }

    @Test
    fun convertMirrorsAFrontFrameIntoI420() {
        // 270° clockwise gives rows 3 7 / 2 6 / 1 5 / 0 4; mirrored, 7 3 / 6 2 / 5 1 / 4 0.
        val dst = ByteBuffer.allocateDirect(12)
        assertEquals(12, NativeYuv.convert(y, 4, 1, u, 4, 2, v, 4, 2, 4, 2, 0, 0, 4, 2, 270, true, false, dst))
        // After the turn, chroma is a single column, so mirroring leaves it as is, and 270° puts
        // 11 above 10.
        assertArrayEquals(bytes(7, 3, 6, 2, 5, 1, 4, 0, 11, 10, 21, 20), contents(dst, 12))
    }

    @Test
    fun convertUyvyPacksTheCropWithItsChroma() {
        val dst = ByteBuffer.allocateDirect(8)
        // Cropping columns 2..3 keeps luma 2 3 and 6 7, which share chroma column 1 (U 11, V 21),
        // packed as U Y V Y.
        assertEquals(8, NativeYuv.convertUyvy(y, 4, 1, u, 4, 2, v, 4, 2, 4, 2, 2, 0, 2, 2, 0, false, dst))
        assertArrayEquals(bytes(11, 2, 21, 3, 11, 6, 21, 7), contents(dst, 8))
    }

    @Test
    fun tooSmallDestinationIsAnErrorAndStaysUntouched() {
        val dst = ByteBuffer.allocateDirect(11)
        // 12 bytes are needed, so 11 gives a negative result and the buffer keeps its zeros.
        assertTrue(NativeYuv.convert(y, 4, 1, u, 4, 2, v, 4, 2, 4, 2, 0, 0, 4, 2, 0, false, true, dst) < 0)
        assertArrayEquals(ByteArray(11), contents(dst, 11))
    }

    @Test
    fun uyvyToNv12AveragesChromaOfTheTwoRows() {
        val dst = ByteBuffer.allocateDirect(6)
        assertEquals(6, NativeYuv.uyvyToNv12(bytes(10, 1, 20, 2, 13, 3, 21, 4), 2, 2, dst))
        // Chroma is averaged over the two rows, rounding half up: (10+13)/2 = 11.5 → 12 and
        // (20+21)/2 = 20.5 → 21.
        assertArrayEquals(bytes(1, 2, 3, 4, 12, 21), contents(dst, 6))
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun direct(vararg values: Int): ByteBuffer =
        ByteBuffer.allocateDirect(values.size).put(bytes(*values)).also { it.flip() }

    /**
     * Reading through a duplicate leaves the buffer's own position untouched.
     */
    private fun contents(buffer: ByteBuffer, size: Int) = ByteArray(size).also { buffer.duplicate().get(it) }
}
