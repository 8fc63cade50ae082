/*
 * Writes encoded video and audio samples into an MP4 through MediaMuxer on a caller-supplied
 * descriptor. Every public method synchronizes on one lock. The call order is open first, then
 * both format setters in either order, which adds the tracks and starts the muxer. Samples written
 * before the start wait in bounded queues, and pumpLocked drains them afterwards. stop finalizes
 * the file only if video was written, and it always resets all state, so the instance can be
 * reused with another open.
 */
package ru.cymeno.camera.record

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.FileDescriptor
import java.nio.ByteBuffer

/**
 * MediaMuxer стартует только когда известны и видео, и аудио формат, поэтому
 * кадры, пришедшие раньше, складываются в очередь. Очередь ограничена: храним
 * только хвост.
 *
 * Видео начинается с первого ключевого кадра, его PTS становится нулём для
 * обоих треков; аудио старше этого кадра отбрасывается.
 */
internal class Mp4Muxer {
    private val lock = Any()

    private var muxer: MediaMuxer? = null
    /**
     * These hold the track indexes returned by addTrack, and stay -1 until the muxer starts.
     */
    private var videoTrack = -1
    private var audioTrack = -1
    private var started = false
    /**
     * Decides whether stop reports SAVED or TOO_SHORT.
     */
    private var wroteVideo = false

    // Ноль таймлайна — PTS первого ключевого кадра видео; оба трека сдвигаются на него.
    private var sawVideoKey = false
    /**
     * Stays null until the first keyframe is written. While it is null, audio stays queued.
     */
    private var zeroUs: Long? = null
    /**
     * A value of -1 means nothing has been written to that track yet, so monotonic accepts any
     * non-negative PTS.
     */
    private var lastVideoUs = -1L
    private var lastAudioUs = -1L

    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null

    private val pendingVideo = ArrayDeque<Sample>()
    private val pendingAudio = ArrayDeque<Sample>()

    fun open(descriptor: FileDescriptor) {
        synchronized(lock) {
            // This also clears formats and queues, so the format setters must be called after
            // open, or their formats are lost.
            releaseLocked()
            val out = MediaMuxer(descriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            out.setOrientationHint(0)
            muxer = out
            tryStartLocked()
        }
    }

    fun setVideoFormat(format: MediaFormat) {
        synchronized(lock) {
            videoFormat = format
            tryStartLocked()
            // Flushes any samples that were queued before the muxer could start.
            pumpLocked()
        }
    }

    fun setAudioFormat(format: MediaFormat) {
        synchronized(lock) {
            audioFormat = format
            tryStartLocked()
            pumpLocked()
        }
    }

    fun writeVideo(data: ByteArray, ptsUs: Long, keyframe: Boolean) {
        synchronized(lock) {
            pendingVideo.addLast(Sample(data, ptsUs, keyframe))
            // Пока мьюксер не запущен, храним только хвост очереди.
            while (pendingVideo.size > 45) pendingVideo.removeFirst()
            pumpLocked()
        }
    }

    fun writeAudio(data: ByteArray, ptsUs: Long) {
        synchronized(lock) {
            // The keyframe value is ignored for audio. pumpLocked writes audio with flag 0.
            pendingAudio.addLast(Sample(data, ptsUs, keyframe = true))
            // Audio keeps up to 90 samples. For example, the 91st arrival evicts the oldest one.
            while (pendingAudio.size > 90) pendingAudio.removeFirst()
            pumpLocked()
        }
    }

    fun stop(): MuxerStop {
        synchronized(lock) {
            val out = muxer ?: return MuxerStop.FAILED
            val result = try {
                // The muxer started but no video was written: out.stop() is skipped and the result
                // is TOO_SHORT.
                if (!started || !wroteVideo) {
                    MuxerStop.TOO_SHORT
                } else {
                    out.stop()
                    MuxerStop.SAVED
                }
            } catch (_: Exception) {
                MuxerStop.FAILED
            }
            // Release runs for every outcome, including an exception thrown by out.stop().
            releaseLocked()
            return result
        }
    }

    private fun tryStartLocked() {
        val out = muxer ?: return
        if (started) return
        val vf = videoFormat ?: return
        val af = audioFormat ?: return
        // Both tracks must be added before start(). Video is added first.
        videoTrack = out.addTrack(vf)
        audioTrack = out.addTrack(af)
        out.start()
        started = true
    }

    private fun pumpLocked() {
        if (!started) return

        while (pendingVideo.isNotEmpty()) {
            val first = pendingVideo.first()
            // Delta frames that come before the first keyframe are dropped, even after the muxer
            // has started.
            if (!sawVideoKey && !first.keyframe) {
                pendingVideo.removeFirst()
                continue
            }
            if (!sawVideoKey) {
                sawVideoKey = true
                zeroUs = first.ptsUs
            }
            pendingVideo.removeFirst()
            val zero = zeroUs ?: first.ptsUs
            // Example: with a zero of 1_000_000 and a frame PTS of 1_033_333, the written PTS is
            // 33_333.
            val pts = monotonic(first.ptsUs - zero, lastVideoUs)
            lastVideoUs = pts
            write(videoTrack, first.data, pts, first.keyframe)
            wroteVideo = true
        }

        // Пока видео не пошло, аудио не пишем: его ноль ещё неизвестен.
        val zero = zeroUs ?: return
        while (pendingAudio.isNotEmpty()) {
            val sample = pendingAudio.removeFirst()
            // Аудио раньше первого ключевого кадра видео отбрасываем.
            if (sample.ptsUs < zero) continue
            // Example: with a zero of 1_000_000, an audio PTS of 1_020_000 is written as 20_000.
            val pts = monotonic(sample.ptsUs - zero, lastAudioUs)
            lastAudioUs = pts
            write(audioTrack, sample.data, pts, keyframe = false)
        }
    }

    // MediaMuxer требует строго растущих PTS: отрицательные обрезаем до нуля,
    // а не выросший PTS поднимаем на 1 мкс выше предыдущего.
    private fun monotonic(pts: Long, last: Long): Long {
        val clamped = pts.coerceAtLeast(0L)
        // Examples: a PTS of -20 with last at -1 gives 0. A PTS of 500 with last at 500 gives 501.
        return if (last < 0L || clamped > last) clamped else last + 1L
    }

    private fun write(track: Int, data: ByteArray, ptsUs: Long, keyframe: Boolean) {
        val info = MediaCodec.BufferInfo()
        info.set(0, data.size, ptsUs, if (keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        muxer?.writeSampleData(track, ByteBuffer.wrap(data), info)
    }

    private fun releaseLocked() {
        try {
            // Release errors are ignored so that the state reset below always runs.
            muxer?.release()
        } catch (_: Exception) {
        }
        muxer = null
        started = false
        wroteVideo = false
        sawVideoKey = false
        zeroUs = null
        lastVideoUs = -1L
        lastAudioUs = -1L
        videoTrack = -1
        audioTrack = -1
        videoFormat = null
        audioFormat = null
        pendingVideo.clear()
        pendingAudio.clear()
    }

    private data class Sample(
        val data: ByteArray,
        val ptsUs: Long,
        val keyframe: Boolean,
    )
}
