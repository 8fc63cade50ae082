/*
 * Checks the pure studio rules by calling each function with hand-worked inputs and comparing
 * against exact expected values. The groups are format fallback and camera capability filtering,
 * frame and crop geometry, bitrate suggestions, picture-in-picture placement, level metering and
 * peak hold, PCM and AAC conversion, copying frames into encoder buffers, key-frame assembly and
 * the Russian labels. Each test method covers one group and shares no state with the others, so
 * the order they run in doesn't matter.
 */
package ru.cymeno.camera.domain

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of StudioModels.kt, one test per group, with values worked out by hand. */
class StudioModelsTest {

    @Test
    fun selectionFallsBackToWhatTheCameraOffers() {
        // UHD and 60 fps are not offered below, so each field falls back on its own; in both
        // fallback cases the expected rate is the lower of the two offered.
        val wanted = CaptureSettings(resolution = ResolutionOption.UHD, fps = 60)
        val p720 = setOf(ResolutionOption.P720)
        assertEquals(
            CaptureSettings(resolution = ResolutionOption.P1080, fps = 24),
            resolveSelection(wanted, setOf(ResolutionOption.P720, ResolutionOption.P1080), setOf(24, 30)),
        )
        // With only 720p offered the resolution drops to it; the rate is not checked here.
        assertEquals(ResolutionOption.P720, resolveSelection(wanted, p720, setOf(30)).resolution)
        // A wanted resolution that isn't offered is replaced even when the only offer is larger,
        // here UHD.
        assertEquals(
            CaptureSettings(resolution = ResolutionOption.UHD, fps = 15),
            resolveSelection(CaptureSettings(resolution = ResolutionOption.P720), setOf(ResolutionOption.UHD), setOf(20, 15)),
        )
        // With nothing offered there is nothing to choose from, and the wanted settings come back
        // unchanged.
        assertEquals(wanted, resolveSelection(wanted, emptySet(), emptySet()))

        // 8% tolerance and either orientation: 1920·0.92 → 1766, 1080·0.92 → 993.
        assertEquals(setOf(ResolutionOption.P720, ResolutionOption.P1080), supportedResolutions(listOf(SizeWh(994, 1766))))
        // The swapped orientation still matches, but 1765 is one pixel short of the 1766
        // threshold, so only 720p remains.
        assertEquals(setOf(ResolutionOption.P720), supportedResolutions(listOf(SizeWh(1765, 994))))
        val spans = listOf(FpsSpan(15, 30), FpsSpan(24, 24), FpsSpan(30, 30), FpsSpan(120, 120))
        // 24 and 30 come from fixed spans, the fixed 120 span does not appear, and 15..30 adds
        // nothing beyond the fixed 30.
        assertEquals(setOf(24, 30), offeredFrameRates(spans))
        // A lone variable span offers its upper end.
        assertEquals(setOf(30), offeredFrameRates(listOf(FpsSpan(15, 30))))
        assertTrue(canLockFrameRate(spans, 24))
        // 25 lies inside the 15..30 span yet is expected to be refused, while 24 has a fixed span
        // of its own.
        assertFalse(canLockFrameRate(spans, 25))
    }

    @Test
    fun frameSizesFollowAspectAndRotation() {
        // The short side stays at the preset's 720 and the long side follows the aspect: 720·16/9
        // = 1280 and 720·4/3 = 960.
        assertEquals(SizeWh(1280, 720), targetSize(ResolutionOption.P720, AspectMode.R16x9))
        assertEquals(SizeWh(960, 720), targetSize(ResolutionOption.P720, AspectMode.R4x3))
        assertEquals(SizeWh(720, 720), targetSize(ResolutionOption.P720, AspectMode.R1x1))
        // Odd sizes are rounded down to even, so 1281×721 becomes 1280×720, and a quarter turn in
        // either direction swaps width and height while 180° keeps them.
        assertEquals(SizeWh(720, 1280), uprightSize(1281, 721, -90))
        assertEquals(SizeWh(1280, 720), uprightSize(1280, 720, 180))
    }

    @Test
    fun cropsAreEvenAndInsideTheFrame() {
        // Origin and size each go down to the nearest even value: 3→2, 5→4, 101→100 and 51→50.
        assertEquals(CropRect(2, 4, 100, 50), alignCrop(3, 5, 101, 51, 1920, 1080))
        // x 1917 → 1916; only 3 columns remain, made even → 2.
        assertEquals(CropRect(1916, 0, 2, 10), alignCrop(1917, -3, 10, 10, 1919, 1080))
        // A 1×1 crop has no even size above zero left, so the answer is null.
        assertNull(alignCrop(0, 0, 1, 1, 1, 1))
    }

    @Test
    fun bitratesScaleWithPixelsFpsAndCodecWithinBounds() {
        assertEquals(4_000_000, suggestBitrate(1280, 720, 25, false))
        assertEquals(11_200_000, suggestBitrate(1920, 1080, 50, true))
        assertEquals(38_400_000, suggestBitrate(3840, 2160, 60, false))
        // At 120 fps 4K expects 45,000,000, not double the 60 fps value, and a tiny 320×240 frame
        // at 5 fps still expects 1,500,000; these are the bounds.
        assertEquals(45_000_000, suggestBitrate(3840, 2160, 120, false))
        assertEquals(1_500_000, suggestBitrate(320, 240, 5, true))
    }

    @Test
    fun pipWindowSitsEvenInItsCorner() {
        // Width is 1920·0.25 = 480 and height keeps the frame's shape at 1080·0.25 = 270; the
        // default margin of 16 gives x = 1920 − 16 − 480 = 1424.
        assertEquals(PipWindow(1424, 16, 480, 270), pipWindow(1920, 1080, 0.25f, PipCorner.TOP_RIGHT))
        // Fraction capped at 0.5, odd margin made even.
        assertEquals(PipWindow(14, 526, 960, 540), pipWindow(1920, 1080, 0.9f, PipCorner.BOTTOM_LEFT, margin = 15))
        // Minimum 32 px, and the negative position 40-16-32 is pulled back to 0.
        assertEquals(PipWindow(0, 0, 32, 32), pipWindow(40, 40, 0.16f, PipCorner.BOTTOM_RIGHT))
        // A frame narrower than the 32 px minimum can't hold a window, so the result is null.
        assertNull(pipWindow(31, 100, 0.25f, PipCorner.TOP_LEFT))
    }

    @Test
    fun meterMapsLevelsToFillZoneAndText() {
        // The bytes 0x00, 0x80 are little-endian −32768, which is full scale and reads as 0 dBFS.
        assertEquals(0f, pcm16PeakDbfs(bytes(0x00, 0x80), 2), 0.001f)
        // 0x4000 = 16384 → 20·log10(0.5); the odd trailing byte is ignored.
        assertEquals(-6.0206f, pcm16PeakDbfs(bytes(0x00, 0x40, 0xFF), 3), 0.001f)
        // Silence is reported as −96 rather than an infinite negative level.
        assertEquals(-96f, pcm16PeakDbfs(ByteArray(4), 4), 0f)
        // A level of −30 fills half the bar. Levels at or below the floor fill nothing: −70 with
        // the default floor, or −10 with a floor of 0. Anything above 0 dB leaves the bar full.
        assertEquals(0.5f, meterFraction(-30f), 0f)
        assertEquals(0f, meterFraction(-70f), 0f)
        assertEquals(1f, meterFraction(3f), 0f)
        assertEquals(0f, meterFraction(-10f, floor = 0f), 0f)
        // The zone edges are inclusive: −6 is already red and −12 is still yellow, while −12.1
        // falls to green.
        assertEquals(MeterZone.RED, meterZone(-6f))
        assertEquals(MeterZone.YELLOW, meterZone(-12f))
        assertEquals(MeterZone.GREEN, meterZone(-12.1f))
        // An input of −6.7 shows −6, so the value is truncated toward zero rather than rounded;
        // −75 shows the −60 floor and +2 shows as 0.
        assertEquals("-6 dB", formatDbfs(-6.7f))
        assertEquals("-60 dB", formatDbfs(-75f))
        assertEquals("0 dB", formatDbfs(2f))
    }

    @Test
    fun peakHoldsThenDecaysButNotBelowTheLevel() {
        // The second field is the hold deadline, now + 1400: 1000 gives 2400, and below 3600 gives
        // 5000.
        val held = stepPeak(PeakHold(), -10f, 1000)
        assertEquals(PeakHold(-10f, 2400, 1000), held)
        // At 2000 the hold hasn't expired, so the peak stays at −10 although the level is −20;
        // only the time moves on.
        val during = stepPeak(held, -20f, 2000)
        assertEquals(PeakHold(-10f, 2400, 2000), during)
        // 0.5 s after the last step: -10 - 18·0.5 = -19.
        val decayed = stepPeak(during, -20f, 2500)
        assertEquals(PeakHold(-19f, 2400, 2500), decayed)
        // Another second of decay would reach −37, but the peak never goes below the current level
        // of −20, and the deadline stays at 2400.
        assertEquals(PeakHold(-20f, 2400, 3500), stepPeak(decayed, -20f, 3500))
        // A level above the peak restarts the hold, and +3 is stored as 0.
        assertEquals(PeakHold(0f, 5000, 3600), stepPeak(decayed, 3f, 3600))
    }

    @Test
    fun audioBecomesPlanarFloatAndAacConfig() {
        // L 16384, R -32768, L -16384, R 1, then a byte short of a frame.
        val planar = pcm16InterleavedToPlanar(bytes(0x00, 0x40, 0x00, 0x80, 0x00, 0xC0, 0x01, 0x00, 0x7F), 9, 2)!!
        // Nine bytes at 2 channels × 2 bytes make two whole frames; the ninth byte is dropped.
        assertEquals(2, planar.samples)
        // Each channel plane holds 2 floats of 4 bytes each, so the right channel starts at byte
        // 8.
        assertEquals(8, planar.channelStride)
        val floats = ByteBuffer.wrap(planar.bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        val values = FloatArray(4).also { floats.get(it) }
        // Samples are divided by 32768, giving 16384 → 0.5, −16384 → −0.5 and −32768 → −1; the
        // first two floats are left and the last two right.
        assertArrayEquals(floatArrayOf(0.5f, -0.5f, -1f, 1f / 32768f), values, 0f)
        // Input shorter than one frame, or zero channels, gives null.
        assertNull(pcm16InterleavedToPlanar(ByteArray(3), 3, 2))
        assertNull(pcm16InterleavedToPlanar(ByteArray(4), 4, 0))

        // The two bytes hold 5 bits of object type 2, a 4-bit rate index, 4 bits of channels and 3
        // zero bits: 00010 0100 0001 000 for 44.1 kHz mono.
        assertArrayEquals(bytes(0x12, 0x08), audioSpecificConfig(44100, 1))
        // Unknown rates take 48 kHz (index 3), channels are capped at 2.
        assertArrayEquals(bytes(0x11, 0x90), audioSpecificConfig(12345, 6))
    }

    @Test
    fun packedFramesGoIntoStridedEncoderBuffers() {
        val y = IntArray(8) { it }
        val nv12 = ByteArray(40)
        // With destination stride 6 and slice height 4, the luma rows land at 0 and 6 and the
        // interleaved chroma at 6·4 = 24; the result 30 is where that one chroma row of stride 6
        // ends.
        assertEquals(30, copyPackedToStrided(bytes(*y, 10, 20, 11, 21), 4, 2, nv12, 6, 4, true))
        val expectedNv12 = ByteArray(40).also {
            bytes(0, 1, 2, 3).copyInto(it, 0)
            bytes(4, 5, 6, 7).copyInto(it, 6)
            bytes(10, 20, 11, 21).copyInto(it, 24)
        }
        assertArrayEquals(expectedNv12, nv12)

        // U at 6·4 = 24, V two chroma rows of stride 3 later at 30.
        val i420 = ByteArray(40)
        // For planar chroma the stride halves to 3 and each plane spans slice height / 2 = 2 rows,
        // so U starts at 24 and V at 30, and 33 ends V's single row.
        assertEquals(33, copyPackedToStrided(bytes(*y, 10, 11, 20, 21), 4, 2, i420, 6, 4, false))
        assertArrayEquals(bytes(10, 11, 0, 0, 0, 0, 20, 21), i420.copyOfRange(24, 32))

        // A stride of 3 is narrower than the 4-pixel row.
        assertEquals(-1, copyPackedToStrided(ByteArray(12), 4, 2, ByteArray(40), 3, 4, true))
        // A 4×2 frame needs 4·2·3/2 = 12 source bytes, so 11 is one short.
        assertEquals(-1, copyPackedToStrided(ByteArray(11), 4, 2, ByteArray(40), 6, 4, true))
        // An I420 buffer that ends where U would begin.
        assertEquals(-1, copyPackedToStrided(ByteArray(12), 4, 2, ByteArray(24), 6, 4, false))
    }

    @Test
    fun hxKeyFramesCarryParameterSetsOnce() {
        val extra = bytes(0, 0, 0, 1, 0x67)
        val slice = bytes(0, 0, 0, 1, 0x65, 9)
        // A key frame gets the parameter-set bytes placed ahead of its own.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x65, 9), hxAccessUnit(slice, extra, key = true))
        val led = bytes(0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x65)
        // A key frame that already begins with those bytes comes back as the same array, with no
        // copy made.
        assertSame(led, hxAccessUnit(led, extra, key = true))
        assertSame(slice, hxAccessUnit(slice, extra, key = false))
        // The prefix is added whatever the slice holds, even a single byte.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 1), hxAccessUnit(bytes(1), extra, key = true))
    }

    @Test
    fun labelsReadAsTheScreenShowsThem() {
        // These are the Russian plural forms: 21 takes the singular, 3 the few form and 5 the many
        // form, and 112 takes the many form because it ends in 12.
        assertEquals("нет приёмников", receiversLabel(0))
        assertEquals("21 приёмник", receiversLabel(21))
        assertEquals("3 приёмника", receiversLabel(3))
        assertEquals("5 приёмников", receiversLabel(5))
        assertEquals("112 приёмников", receiversLabel(112))
        // 90,999 ms shows as 01:30, so part seconds are dropped; hours appear unpadded only when
        // needed, and negative time shows as zero.
        assertEquals("01:30", formatElapsed(90_999))
        assertEquals("1:02:05", formatElapsed(3_725_000))
        assertEquals("00:00", formatElapsed(-5))
        assertEquals("4K · 25 · 16:9", formatBadge(ResolutionOption.UHD, 25, AspectMode.R16x9))
        // A typed name wins once trimmed. A blank one falls back to a fixed prefix plus the
        // trimmed device name, and a blank device name falls back to Android.
        assertEquals("Cam 1", effectiveSourceName("  Cam 1 ", "Pixel"))
        assertEquals("Example Camera Pixel 8", effectiveSourceName(" ", " Pixel 8 "))
        assertEquals("Example Camera Android", effectiveSourceName("", "  "))
    }

    /**
     * Each Int keeps only its low byte, so 0x80 and above become negative bytes.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}
