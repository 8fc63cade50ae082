/*
 * Tests AnnexB.split, which picks the parameter sets out of an Annex-B frame and says whether it
 * holds a key frame, and parameterSetsFromCodecConfig, which turns avcC, hvcC or already Annex-B
 * codec config into parameter sets with start codes. Inputs are built with bytes() so values above
 * 0x7F can be written as plain ints.
 */
package ru.cymeno.camera.domain

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Splitting Annex-B frames and turning codec configs into Annex-B parameter sets. */
class AnnexBTest {

    @Test
    fun avcFrameGivesItsParameterSetsWithStartCodesAndIdr() {
        // 4-byte SPS, 3-byte PPS, 4-byte IDR.
        val frame = bytes(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 1, 0x68, 0xBB, 0, 0, 0, 1, 0x65, 0xCC)
        val split = AnnexB.split(frame, hevc = false)
        // Each parameter set keeps the start code it had, four bytes or three, and the IDR slice
        // is left out; 0x67, 0x68 and 0x65 carry H.264 types 7, 8 and 5.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 1, 0x68, 0xBB), split.parameterSets)
        assertTrue(split.keyframe)

        // A non-IDR slice, then a start code with no header byte after it.
        val slice = AnnexB.split(bytes(0, 0, 1, 0x41, 0xDD, 0, 0, 0, 1), hevc = false)
        assertEquals(0, slice.parameterSets.size)
        assertFalse(slice.keyframe)
        // Without a start code no unit is found, so a leading 0x65 is not taken as an IDR.
        assertFalse(AnnexB.split(bytes(0x65, 1, 2, 3), hevc = false).keyframe)
    }

    @Test
    fun hevcFrameGivesVpsSpsPpsAndIdr() {
        // HEVC headers are two bytes and the type is (byte >> 1) & 0x3F, so 0x40, 0x42 and 0x44
        // are VPS, SPS and PPS.
        val sets = bytes(0, 0, 0, 1, 0x40, 1, 0, 0, 0, 1, 0x42, 1, 0, 0, 0, 1, 0x44, 1)
        // 0x26 is IDR_W_RADL (19), 0x28 IDR_N_LP (20), 0x2A CRA (21).
        val split = AnnexB.split(sets + bytes(0, 0, 0, 1, 0x26, 1), hevc = true)
        assertArrayEquals(sets, split.parameterSets)
        assertTrue(split.keyframe)
        assertTrue(AnnexB.split(bytes(0, 0, 1, 0x28, 1), hevc = true).keyframe)
        // Only IDR types count as key frames, and a CRA slice does not.
        assertFalse(AnnexB.split(bytes(0, 0, 1, 0x2A, 1), hevc = true).keyframe)
    }

    /**
     * A unit whose stated length runs past the end stops the parse, and the units before it are
     * still returned.
     */
    @Test
    fun avcConfigBecomesAnnexBAndKeepsUnitsBeforeATruncation() {
        // An avcC header whose 0xE1 announces one SPS of two bytes; a PPS count and unit follow,
        // and each unit comes out behind a four-byte start code.
        val head = bytes(1, 0x64, 0, 0x1F, 0xFF, 0xE1, 0, 2, 0x67, 0xAA)
        assertArrayEquals(
            bytes(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 0, 1, 0x68, 0xBB),
            AnnexB.parameterSetsFromCodecConfig(head + bytes(1, 0, 2, 0x68, 0xBB), null, hevc = false),
        )
        // The PPS claims 9 bytes but has 1.
        assertArrayEquals(
            bytes(0, 0, 0, 1, 0x67, 0xAA),
            AnnexB.parameterSetsFromCodecConfig(head + bytes(1, 0, 9, 0x68), null, hevc = false),
        )
    }

    @Test
    fun hevcConfigBecomesAnnexBUpToItsLastWholeArray() {
        // 22-byte header, 3 arrays announced, 2 present.
        val hvcc = ByteArray(22) + bytes(3, 0xA0, 0, 1, 0, 2, 0x40, 1, 0xA1, 0, 1, 0, 2, 0x42, 1)
        // Each array is a type byte with the completeness bit set (0xA0 is VPS, 0xA1 is SPS), a
        // count and a length; the missing third array ends the output.
        assertArrayEquals(
            bytes(0, 0, 0, 1, 0x40, 1, 0, 0, 0, 1, 0x42, 1),
            AnnexB.parameterSetsFromCodecConfig(hvcc, null, hevc = true),
        )
    }

    @Test
    fun annexBConfigPassesAndBareCsd1GetsAStartCode() {
        val sps = bytes(0, 0, 0, 1, 0x67, 0xAA)
        // Config that already begins with a start code passes unchanged; a bare csd-1 gets a
        // four-byte start code, while one with its own start code is kept as it is.
        assertArrayEquals(sps + bytes(0, 0, 0, 1, 0x68, 0xBB), AnnexB.parameterSetsFromCodecConfig(sps, bytes(0x68, 0xBB), false))
        assertArrayEquals(sps + bytes(0, 0, 1, 0x68), AnnexB.parameterSetsFromCodecConfig(sps, bytes(0, 0, 1, 0x68), false))
        // Too short to be avcC or hvcC, and nothing at all.
        assertEquals(0, AnnexB.parameterSetsFromCodecConfig(bytes(1, 0x64, 0), null, false).size)
        assertEquals(0, AnnexB.parameterSetsFromCodecConfig(ByteArray(22), ByteArray(0), true).size)
        // Null inputs give an empty array, not null.
        assertEquals(0, AnnexB.parameterSetsFromCodecConfig(null, null, true).size)
    }

    /**
     * toByte keeps the low eight bits, so 0xAA is stored as -86.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
