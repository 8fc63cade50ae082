/*
 * Runs Mp4Muxer against Robolectric's MediaMuxer, with a shadow that logs each sample as it is
 * written, then compares that log with the expected tracks, order and times. Samples sent before
 * both formats are set are held back. What reaches the muxer starts at a key frame, with times
 * rebased so that frame is 0, and each track's times strictly rising. The log sits in the
 * companion because Robolectric creates the shadow, not the test, so it is cleared before each
 * test.
 */
package ru.cymeno.camera.record

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.FileOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** What Mp4Muxer hands MediaMuxer: key frame first, times from zero and rising, and its stop results. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mp4MuxerTest.RecordingMuxer::class])
class Mp4MuxerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun forget() = written.clear()

    @Test
    fun samplesStartAtTheFirstKeyFrameOnARisingTimelineFromZero() {
        val muxer = Mp4Muxer()
        FileOutputStream(folder.newFile()).use { file ->
            muxer.open(file.fd)
            // Queued until both formats are known: a frame before the key, audio before the key.
            muxer.writeVideo(byteArrayOf(1), 1000, keyframe = false)
            // Both this audio and the earlier non-key frame come before the key frame, and neither
            // appears in the log.
            muxer.writeAudio(byteArrayOf(11), 1500)
            muxer.writeVideo(byteArrayOf(2), 2000, keyframe = true)
            // Its time equals the key frame's, so it is bumped to 1 µs to keep the video times
            // rising.
            muxer.writeVideo(byteArrayOf(3), 2000, keyframe = false)
            // Setting the formats releases the queue; the log shows video as track 0 and audio as
            // track 1.
            setFormats(muxer)
            muxer.writeAudio(byteArrayOf(12), 2500)
            // 2400 − 2000 = 400 is behind audio's last 500, so it is written at 501.
            muxer.writeAudio(byteArrayOf(13), 2400)
            // 1900 lies before the key frame and video's last time is 1, so it goes out at 2.
            muxer.writeVideo(byteArrayOf(4), 1900, keyframe = false)
            assertEquals(MuxerStop.SAVED, muxer.stop())
        }
        assertEquals(listOf("0:2@0 key", "0:3@1", "1:12@500", "1:13@501", "0:4@2"), written)

        // The next file starts its own timeline.
        written.clear()
        FileOutputStream(folder.newFile()).use { file ->
            muxer.open(file.fd)
            setFormats(muxer)
            // 9000 is rebased to 0.
            muxer.writeVideo(byteArrayOf(5), 9000, keyframe = true)
            assertEquals(MuxerStop.SAVED, muxer.stop())
        }
        assertEquals(listOf("0:5@0 key"), written)
    }

    @Test
    fun stopWithoutAFileOrAWrittenKeyFrameIsNotSaved() {
        val muxer = Mp4Muxer()
        // Stopping before any open reports FAILED.
        assertEquals(MuxerStop.FAILED, muxer.stop())
        FileOutputStream(folder.newFile()).use { file ->
            muxer.open(file.fd)
            setFormats(muxer)
            muxer.writeVideo(byteArrayOf(1), 0, keyframe = false)
            // Only a non-key frame was sent, so nothing was written.
            assertEquals(MuxerStop.TOO_SHORT, muxer.stop())
            // Formats never arrive, so the key frame stays queued.
            muxer.open(file.fd)
            muxer.writeVideo(byteArrayOf(2), 0, keyframe = true)
            assertEquals(MuxerStop.TOO_SHORT, muxer.stop())
        }
        assertEquals(emptyList<String>(), written)
    }

    private fun setFormats(muxer: Mp4Muxer) {
        muxer.setVideoFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64))
        muxer.setAudioFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1))
    }

    /** Robolectric's muxer, noting each sample as "track:first byte@time[ key]" before writing it. */
    @Implements(MediaMuxer::class)
    class RecordingMuxer : ShadowMediaMuxer() {
        @RealObject
        private lateinit var real: MediaMuxer

        @Implementation
        fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            // flags is a bit set, so the key-frame bit is masked out.
            val key = if (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) " key" else ""
            // The absolute get reads the first byte without moving the buffer's position, so the
            // real write still sees the whole sample.
            written += "$track:${buffer.get(info.offset)}@${info.presentationTimeUs}$key"
            // The reflector's @Direct call runs MediaMuxer's own writeSampleData, so the sample is
            // still written after being noted.
            reflector(Real::class.java, real).writeSampleData(track, buffer, info)
        }
    }

    @ForType(MediaMuxer::class)
    interface Real {
        @Direct
        fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo)
    }

    private companion object {
        val written = mutableListOf<String>()
    }
}
