package ru.cymeno.camera.camera

import android.content.Context
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import ru.cymeno.camera.R
import ru.cymeno.camera.audio.AudioSources
import ru.cymeno.camera.audio.OpenedAudio
import ru.cymeno.camera.domain.AnnexB
import ru.cymeno.camera.domain.CodecChoice
import ru.cymeno.camera.domain.CropRect
import ru.cymeno.camera.domain.alignCrop
import ru.cymeno.camera.domain.audioSpecificConfig
import ru.cymeno.camera.domain.pcm16InterleavedToPlanar
import ru.cymeno.camera.domain.pcm16PeakDbfs
import ru.cymeno.camera.domain.pipWindow
import ru.cymeno.camera.domain.suggestBitrate
import ru.cymeno.camera.domain.uprightSize
import ru.cymeno.camera.ndi.NativeYuv
import ru.cymeno.camera.ndisend.HxNdiSender
import ru.cymeno.camera.ndisend.NdiDiscoveryAnchor
import ru.cymeno.camera.ndisend.NdiSender
import ru.cymeno.camera.ndisend.createNdiSender
import ru.cymeno.camera.record.MovieStore
import ru.cymeno.camera.record.Mp4Muxer
import ru.cymeno.camera.record.MuxerStop

/**
 * The Studio pipeline owner: NDI sending, MP4 recording, and the level meter as
 * independent concerns that any combination of start/stop can engage at any time.
 * One microphone capture and one set of encoders feed whatever is currently
 * needed, so sending and recording can run together.
 */
class StudioPipeline(context: Context, private val listener: Listener) {
    interface Listener {
        fun onSaved(name: String)

        fun onMessage(message: String)

        /** Microphone peak level of the latest read, in dBFS. */
        fun onLevel(level: Float)

        fun onVideoSize(width: Int, height: Int)

        /** Current connection count and the program/preview tally state. */
        fun onLink(connections: Int, program: Boolean, preview: Boolean)
    }

    private val appContext = context.applicationContext
    private val movieStore = MovieStore(appContext)
    private val muxer = Mp4Muxer()
    private val hbSender = createNdiSender(appContext)
    private val hxSender = HxNdiSender(appContext)
    private var sender: NdiSender = hbSender
    /**
     * All pipeline state changes are posted to this single thread, so they run one after another.
     */
    private val sinkThread = HandlerThread("studio-sink").apply { start() }
    private val sink = Handler(sinkThread.looper)
    private val audioRunning = AtomicBoolean(false)
    private val videoFrames = AtomicInteger(0)
    private val mirror = AtomicBoolean(false)

    private var videoEncoder: VideoEncoder? = null

    private var audioEncoder: AudioEncoder? = null
    private var audioThread: Thread? = null
    private var openedAudio: OpenedAudio? = null

    // Marks whether the microphone capture loop is consuming frames. The loop
    // consumes even with no encoder or sender, keeping the source drained.
    @Volatile
    var consumingAudio: Boolean = false
        private set

    @Volatile var wantFile = false
        private set

    @Volatile var sending = false
        private set

    val active: Boolean get() = wantFile || sending || audioThread != null

    private var fileTarget: MovieStore.Target? = null
    private var cachedVideoFormat: MediaFormat? = null

    // Formats are cached so a file opened mid-session can still add its tracks.
    private var cachedAudioFormat: MediaFormat? = null
    /**
     * Empty means no parameter sets are known yet.
     */
    private var parameterSets = ByteArray(0)
    private var audioExtra = ByteArray(0)

    // Conversion buffers persist across frames so steady-state conversion does
    // not allocate a full frame per call; stale bytes past a frame's length are
    // ignored via the native return length.
    private var packed = ByteBuffer.allocateDirect(1280 * 720 * 3 / 2)
    private var uyvy = ByteBuffer.allocateDirect(1280 * 720 * 2)

    // Small snapshot handoff: at most one pending frame per path so a stalled
    // sender cannot pile up copies and burn memory.
    private val pendingVideo = AtomicReference<UyvyFrame?>(null)

    // Size of the running encoder, reported with each HX frame.
    private var encodedWidth = 0
    private var encodedHeight = 0
    private var fps = 25
    private var hevc = false
    private var hx = false

    // Once set, fps and codec stay fixed until the encoders stop.
    private var profileReady = false
    /**
     * Conversion failures are logged once per pipeline to avoid flooding the log.
     */
    private var convertErrorLogged = false

    // The latest picture-in-picture inset frame, composited onto camera frames
    // while it is fresh.
    private data class UyvyFrame(val data: ByteArray, val width: Int, val height: Int, val atMs: Long = 0)
    private val latestInset = AtomicReference<UyvyFrame?>(null)

    val hxAvailable: Boolean get() = hxSender.sdkAvailable

    fun hxFailure(): String = hxSender.failureText()

    /**
     * HX sending uses HEVC only when it is chosen explicitly and a hardware
     * encoder exists; otherwise the choice follows [prefersHevc].
     */
    fun prefersHevcForSend(choice: CodecChoice, hxMode: Boolean): Boolean =
        if (!hxMode) prefersHevc(choice)
        else choice == CodecChoice.HEVC && CodecSupport.hasHardware(MediaFormat.MIMETYPE_VIDEO_HEVC)

    fun prefersHevc(choice: CodecChoice): Boolean = when (choice) {
        CodecChoice.HEVC -> CodecSupport.hasHardware(MediaFormat.MIMETYPE_VIDEO_HEVC)
        CodecChoice.H264 -> false
        // AUTO picks HEVC exactly when a hardware HEVC encoder exists.
        CodecChoice.AUTO -> CodecSupport.hasHardware(MediaFormat.MIMETYPE_VIDEO_HEVC)
    }

    /** Default mirroring for camera frames whose caller passes none. */
    fun setMirror(enabled: Boolean) = mirror.set(enabled)

    /** Start or retarget NDI sending. True once the sender is live. */
    fun beginSend(name: String, requestedFps: Int, requestedHevc: Boolean, hxMode: Boolean): Boolean {
        val next = if (hxMode) hxSender else hbSender
        if (!next.sdkAvailable) return false
        // Discovery is held before the sender opens.
        return awaitSink {
            NdiDiscoveryAnchor.hold(appContext)
            applyProfile(requestedFps, requestedHevc)
            // Switching between HX and full-bandwidth sending closes the live sender before the
            // other opens. A live sender of the same kind stays open and is not reopened.
            if (sending && (hx != hxMode || sender !== next)) {
                sender.close()
                sending = false
            }
            hx = hxMode
            sender = next
            if (!sending) sending = sender.open(name)
            if (!sending) return@awaitSink false
            // Sending needs the capture loop but not an audio encoder. If audio cannot start, the
            // sender opened above is closed again.
            if (!startAudio(false)) {
                sending = false
                sender.close()
                return@awaitSink false
            }
            // Set only after a successful start, so a failed start does not fix fps and codec.
            profileReady = true
            true
        }
    }

    fun endSend() {
        sending = false
        sink.post {
            sender.close()
            if (!wantFile) stopEncoders()
        }
    }

    /** Start recording to a new file. True once the file target is open. */
    fun beginFile(requestedFps: Int, requestedHevc: Boolean): Boolean = awaitSink {
        applyProfile(requestedFps, requestedHevc)
        startAudio(true)
        // Tests the field rather than the result of startAudio. A capture loop already running
        // without an encoder also ends here, because recording cannot proceed without encoded
        // audio.
        if (audioEncoder == null) {
            false
        } else {
            wantFile = true
            openFile()
            profileReady = true

            // Begin on a decodable frame: the recording file opens empty, so
            // there is no older content to depend on.
            videoEncoder?.requestSync()
            // False when openFile could not create a target; openFile has already reset wantFile,
            // and capture started for the file alone stops again.
            if (fileTarget == null && !sending) stopEncoders()
            fileTarget != null
        }
    }

    fun endFile() {
        sink.post {
            wantFile = false
            val target = fileTarget
            fileTarget = null
            // The muxer is stopped only when a file target was actually open.
            val result = if (target == null) MuxerStop.FAILED else muxer.stop()
            if (target != null) {
                movieStore.finish(target, result == MuxerStop.SAVED)
                when (result) {
                    MuxerStop.SAVED -> listener.onSaved(target.displayName)
                    MuxerStop.TOO_SHORT -> listener.onMessage(appContext.getString(R.string.record_short))
                    MuxerStop.FAILED -> listener.onMessage(appContext.getString(R.string.record_failed))
                }
            }
            // Encoders are shared, so they stop only when neither sending nor recording still
            // needs them.
            if (!sending) stopEncoders()
        }
    }

    /** Stop everything and release devices; waits up to two seconds for the sink. */
    fun stopAll() {
        val done = CountDownLatch(1)
        sink.post {
            wantFile = false
            sending = false
            sender.close()
            val target = fileTarget
            fileTarget = null
            // Only a saved file is reported here; short or failed recordings are finished
            // silently.
            val result = target?.let { muxer.stop() }
            if (target != null && result != null) {
                movieStore.finish(target, result == MuxerStop.SAVED)
                if (result == MuxerStop.SAVED) listener.onSaved(target.displayName)
            }
            stopEncoders()
            done.countDown()
        }
        // Returns after two seconds even if the sink has not finished.
        done.await(2, TimeUnit.SECONDS)
    }

    /** Report the link status, and request a keyframe when the HX sender needs one. */
    fun poll() {
        // Checked here to avoid posting while idle, and again on the sink because an endSend may
        // run first.
        if (!sending) return
        sink.post {
            if (!sending) return@post
            val status = sender.poll()
            // encodedWidth is nonzero only once an encoder has started at least once.
            if (hx && encodedWidth > 0 &&
                sender.keyframeRequired(encodedWidth, encodedHeight, fps, hevc)
            ) {
                videoEncoder?.requestSync()
            }
            listener.onLink(status.connections, status.program, status.preview)
        }
    }

    /** Cache the inset frame for the next picture-in-picture composite. */
    fun onInsetFrame(image: ImageProxy, front: Boolean) {
        if (!wantFile && !sending) return
        val frame = toUyvy(image, front) ?: return
        latestInset.set(frame)
    }

    /**
     * One camera frame, converted for NDI and/or the encoder, with the
     * picture-in-picture inset composited in when [pip] is supplied.
     */
    fun onCameraFrame(image: ImageProxy, front: Boolean = mirror.get(), pip: PipRequest? = null) {
        // Frames are skipped entirely when nothing consumes them.
        if (!wantFile && !sending) return
        if (image.planes.size < 3) return

        // The crop is aligned for chroma subsampling, and the rotation decides
        // the upright output size.
        val bounds = image.cropRect
        // A crop rectangle under 2 pixels on a side falls back to the whole image.
        val crop = if (bounds.width() >= 2 && bounds.height() >= 2) {
            alignCrop(bounds.left, bounds.top, bounds.width(), bounds.height(), image.width, image.height)
        } else {
            alignCrop(0, 0, image.width, image.height, image.width, image.height)
        } ?: return
        val upright = uprightSize(crop.width, crop.height, image.imageInfo.rotationDegrees)
        // Frames under 16 pixels on a side are dropped.
        if (upright.width < 16 || upright.height < 16) return

        // Full-bandwidth sending uses UYVY directly; only the file and HX sending need encoded
        // frames.
        val needFrames = wantFile || (sending && hx)
        if (pip != null && (sending || wantFile)) {
            // A composite needs its own path: the encoder copy and the NDI copy
            // come from the same composited frame.
            val base = toUyvy(image, front) ?: return
            val framed = compose(base, pip)
            if (sending && !hx) publishUyvy(framed.data, framed.width, framed.height)
            if (needFrames) {
                val encoder = ensureEncoder(framed.width, framed.height) ?: return
                // The composite path only produces NV12, so an encoder that takes another layout
                // gets no composited frames.
                if (!encoder.nv12) return
                val nv12 = uyvyAsNv12(framed) ?: return
                queueEncoded(nv12, framed.width, framed.height)
            }
            return
        }

        // Broadcasting converts straight to UYVY; the encoder copy below is only
        // made when the file or HX sending needs it.
        if (sending && !hx) {
            val uyvy = convertUyvy(image, crop, upright.width, upright.height, front)
            if (uyvy != null) publishUyvy(uyvy, upright.width, upright.height)
        }
        if (!needFrames) return

        val encoder = ensureEncoder(upright.width, upright.height) ?: return
        // ensureEncoder may return an encoder of another size during recording; such frames are
        // dropped.
        if (encoder.width != upright.width || encoder.height != upright.height) return
        val packed = convert(image, crop, upright.width, upright.height, encoder.nv12, front) ?: return
        queueEncoded(packed, upright.width, upright.height)
    }

    private fun queueEncoded(packed: ByteArray, width: Int, height: Int) {
        val encoder = ensureEncoder(width, height) ?: return
        if (encoder.width != width || encoder.height != height) return
        // Timestamps come from a frame counter rather than capture time. For example, frame 50 at
        // 25 fps gives 50 * 1,000,000 / 25 = 2,000,000 µs. coerceAtLeast keeps a zero fps from
        // dividing by zero.
        val frame = videoFrames.getAndIncrement()
        encoder.queue(packed, frame * 1_000_000L / fps.coerceAtLeast(1))
    }

    /** Reuse the running encoder when the size matches or a file is recording;
     *  otherwise restart it at the new size. Synchronized with the sink's stop in stopEncoders. */
    @Synchronized
    private fun ensureEncoder(width: Int, height: Int): VideoEncoder? {
        // A stop may have run since this frame was let in; no encoder starts for nothing then.
        if (!wantFile && !sending) return null
        videoEncoder?.let { kept ->
            if (kept.width == width && kept.height == height) return kept
            // While recording, a size change keeps the running encoder instead of restarting it,
            // so the file's video track keeps one size. Callers then drop frames whose size does
            // not match.
            if (wantFile) return kept
            kept.stop()
        }
        // Both callbacks post to the sink, so format and sample handling runs in order with the
        // start and stop posts.
        val encoder = VideoEncoder(
            onFormat = { format -> sink.post { handleVideoFormat(format) } },
            onSample = { data, pts, keyFrame -> sink.post { handleVideoSample(data, pts, keyFrame) } },
        )
        val bitrate = suggestBitrate(width, height, fps, hevc)
        if (!encoder.start(width, height, fps, hevc, bitrate)) {
            listener.onMessage(appContext.getString(R.string.encoder_failed))
            // With no encoder left, the next frame tries to start one again.
            videoEncoder = null
            return null
        }
        videoEncoder = encoder
        encodedWidth = width
        encodedHeight = height
        listener.onVideoSize(width, height)
        return encoder
    }

    // Conversion into a cached buffer, copied once into an exact size array at
    // this boundary. The encoder keeps the returned array past this call, so it
    // cannot be reused as scratch.
    private fun convert(
        image: ImageProxy,
        crop: CropRect,
        outWidth: Int,
        outHeight: Int,
        nv12: Boolean,
        front: Boolean,
    ): ByteArray? {
        if (!NativeYuv.available()) {
            if (!convertErrorLogged) {
                convertErrorLogged = true
                Log.e(TAG, "native yuv converter is not loaded")
            }
            return null
        }
        // NV12 and I420 take 1.5 bytes per pixel, so 1280x720 needs 1,382,400 bytes. The buffer
        // only grows.
        val needed = outWidth * outHeight * 3 / 2
        if (packed.capacity() < needed) packed = ByteBuffer.allocateDirect(needed)
        packed.clear()
        val y = image.planes[0]
        val u = image.planes[1]
        val v = image.planes[2]
        val written = NativeYuv.convert(
            direct(y.buffer), y.rowStride, y.pixelStride,
            direct(u.buffer), u.rowStride, u.pixelStride,
            direct(v.buffer), v.rowStride, v.pixelStride,
            image.width, image.height,
            crop.left, crop.top, crop.width, crop.height,
            image.imageInfo.rotationDegrees, front, nv12,
            packed,
        )
        if (written <= 0) {
            if (!convertErrorLogged) {
                convertErrorLogged = true
                Log.e(TAG, "yuv convert failed: $written")
            }
            return null
        }
        val result = ByteArray(written)
        packed.position(0)
        packed.limit(written)
        packed.get(result)
        return result
    }

    private fun handleVideoFormat(format: MediaFormat) {
        cachedVideoFormat = format
        parameterSets = AnnexB.parameterSetsFromCodecConfig(
            format.byteBufferBytes("csd-0"),
            format.byteBufferBytes("csd-1"),
            hevc,
        )
        if (wantFile) muxer.setVideoFormat(format)
    }

    private fun handleVideoSample(data: ByteArray, ptsUs: Long, keyFrame: Boolean) {
        // In-band parameter sets replace the cached ones, and each frame sends the newest
        // available.
        val inbandSets = AnnexB.split(data, hevc)
        if (inbandSets.parameterSets.isNotEmpty()) parameterSets = inbandSets.parameterSets
        // A frame counts as a key frame if either the codec flag or the bitstream scan says so.
        val key = keyFrame || inbandSets.keyframe
        if (wantFile) muxer.writeVideo(data, ptsUs, key)
        if (sending && hx && encodedWidth > 0) {
            sender.sendCompressed(
                data,
                if (inbandSets.parameterSets.isNotEmpty()) inbandSets.parameterSets else parameterSets,
                encodedWidth,
                encodedHeight,
                fps,
                hevc,
                key,
                ptsUs,
            )
        }
    }

    private fun handleAudioFormat(format: MediaFormat) {
        cachedAudioFormat = format
        val configured = format.byteBufferBytes("csd-0")
        // Without csd-0 in the format, the config is built from the opened sample rate and channel
        // count; it is empty if no audio is open.
        audioExtra = configured ?: openedAudio?.let {
            audioSpecificConfig(it.sampleRate, it.channelCount)
        } ?: ByteArray(0)
        if (wantFile) muxer.setAudioFormat(format)
    }

    private fun handleAudioSample(data: ByteArray, ptsUs: Long) {
        if (wantFile) muxer.writeAudio(data, ptsUs)
    }

    private fun openFile() {
        val store = movieStore.create()
        val fd = store?.descriptor
        // On failure wantFile is reset so that beginFile reports false.
        if (store == null || fd == null) {
            wantFile = false
            listener.onMessage(appContext.getString(R.string.record_failed))
            return
        }
        fileTarget = store
        muxer.open(fd.fileDescriptor)
        // Formats cached before the file opened let it add its tracks right away.
        cachedVideoFormat?.let(muxer::setVideoFormat)
        cachedAudioFormat?.let(muxer::setAudioFormat)
    }

    private fun startAudio(encode: Boolean): Boolean {
        // With capture already running, success requires an open source and, when encoding is
        // asked for, an audio encoder.
        if (audioThread != null) return openedAudio != null && (!encode || audioEncoder != null)
        val source = AudioSources.microphone()
        val opened = source.open()
        if (opened == null) {
            source.close()
            listener.onMessage(appContext.getString(R.string.audio_failed))
            return false
        }
        val encoder = AudioEncoder(
            onFormat = { format -> sink.post { handleAudioFormat(format) } },
            onSample = { data, pts -> sink.post { handleAudioSample(data, pts) } },
        )
        // An encoder failure only matters for recording. For sending, raw PCM is still published
        // and the loop runs without an encoder.
        if (!encoder.start(opened.sampleRate, opened.channelCount)) {
            if (encode) {
                source.close()
                listener.onMessage(appContext.getString(R.string.audio_failed))
                return false
            }
        } else {
            audioEncoder = encoder
            audioExtra = audioSpecificConfig(opened.sampleRate, opened.channelCount)
        }
        openedAudio = opened
        audioRunning.set(true)
        consumingAudio = true
        audioThread = Thread({
            val chunk = ByteArray(8192)
            var levelTimer = 0L
            while (audioRunning.get()) {
                val n = source.read(chunk)
                if (n > 0) {
                    // The field is null when this encoder failed to start, so only a started
                    // encoder receives samples.
                    if (audioEncoder != null) encoder.queue(chunk, n)
                    if (sending) publishPcm(chunk, n, opened.channelCount, opened.sampleRate)
                    val now = SystemClock.elapsedRealtime()
                    // Reports the level at most about once every 80 ms.
                    if (now - levelTimer > 80) {
                        levelTimer = now
                        listener.onLevel(pcm16PeakDbfs(chunk, n))
                    }
                } else if (n < 0) {
                    break
                }
            }
            source.close()
        }, "studio-audio").apply { start() }
        return true
    }

    private fun publishUyvy(data: ByteArray, width: Int, height: Int) {
        // One in flight: a frame the previous post has not reached yet is
        // superseded here, so a slow sender costs new frames, not memory.
        pendingVideo.set(UyvyFrame(data, width, height))
        sink.post {
            // Only the newest pending frame is sent; later posts find null and return.
            val frame = pendingVideo.getAndSet(null) ?: return@post
            if (sending) sender.sendVideoUyvy(frame.data, frame.width, frame.height, fps)
        }
    }

    private fun publishPcm(buffer: ByteArray, n: Int, channels: Int, sampleRate: Int) {
        // NDI audio is planar float, so the interleaved PCM is converted here
        // before the result is posted to the sink.
        val planar = pcm16InterleavedToPlanar(buffer, n, channels) ?: return
        sink.post {
            if (sending) sender.sendAudioFltp(planar.bytes, sampleRate, channels, planar.samples, planar.channelStride)
        }
    }

    /**
     * Crops, rotates and converts one camera frame to UYVY, stamped with the
     * time it was converted.
     */
    private fun toUyvy(image: ImageProxy, front: Boolean): UyvyFrame? {
        if (image.planes.size < 3) return null
        val bounds = image.cropRect
        val crop = if (bounds.width() >= 2 && bounds.height() >= 2) {
            alignCrop(bounds.left, bounds.top, bounds.width(), bounds.height(), image.width, image.height)
        } else {
            alignCrop(0, 0, image.width, image.height, image.width, image.height)
        } ?: return null
        val upright = uprightSize(crop.width, crop.height, image.imageInfo.rotationDegrees)
        if (upright.width < 16 || upright.height < 16) return null
        val data = convertUyvy(image, crop, upright.width, upright.height, front) ?: return null
        return UyvyFrame(data, upright.width, upright.height, SystemClock.elapsedRealtime())
    }

    /**
     * Composites the latest inset, if it is no older than 500 ms, onto a copy
     * of the base frame; the base is returned unchanged otherwise.
     */
    private fun compose(base: UyvyFrame, pip: PipRequest): UyvyFrame {
        val inset = latestInset.get() ?: return base
        // An inset older than 500 ms is treated as stale and the base frame is sent alone.
        if (SystemClock.elapsedRealtime() - inset.atMs > 500) return base
        val window = pipWindow(base.width, base.height, pip.fraction, pip.corner) ?: return base
        // The composite works on a copy, so a failed composite still returns the untouched base.
        val data = base.data.copyOf()
        val wrote = NativeYuv.compositePip(
            data, base.width, base.height,
            inset.data, inset.width, inset.height,
            window.x, window.y, window.width, window.height,
        )
        return if (wrote <= 0) base else base.copy(data = data)
    }

    private fun uyvyAsNv12(frame: UyvyFrame): ByteArray? {
        val encoder = videoEncoder
        // The UYVY-to-NV12 path only serves an NV12 encoder; with no encoder running it still
        // converts.
        if (encoder != null && !encoder.nv12) return null
        val needed = frame.width * frame.height * 3 / 2
        if (packed.capacity() < needed) packed = ByteBuffer.allocateDirect(needed)
        packed.clear()
        val wrote = NativeYuv.uyvyToNv12(frame.data, frame.width, frame.height, packed)
        if (wrote <= 0) return null
        val result = ByteArray(wrote)
        packed.position(0)
        packed.limit(wrote)
        packed.get(result)
        return result
    }

    private fun convertUyvy(
        image: ImageProxy,
        crop: CropRect,
        outWidth: Int,
        outHeight: Int,
        front: Boolean,
    ): ByteArray? {
        if (!NativeYuv.available()) return null
        // UYVY takes 2 bytes per pixel, so 1280x720 needs 1,843,200 bytes.
        val needed = outWidth * outHeight * 2
        if (uyvy.capacity() < needed) uyvy = ByteBuffer.allocateDirect(needed)
        uyvy.clear()
        val y = image.planes[0]
        val u = image.planes[1]
        val v = image.planes[2]
        val wrote = NativeYuv.convertUyvy(
            direct(y.buffer), y.rowStride, y.pixelStride,
            direct(u.buffer), u.rowStride, u.pixelStride,
            direct(v.buffer), v.rowStride, v.pixelStride,
            image.width, image.height,
            crop.left, crop.top, crop.width, crop.height,
            image.imageInfo.rotationDegrees, front,
            uyvy,
        )
        if (wrote <= 0) {
            if (!convertErrorLogged) {
                convertErrorLogged = true
                Log.e(TAG, "uyvy convert failed: $wrote")
            }
            return null
        }
        val result = ByteArray(wrote)
        uyvy.position(0)
        uyvy.limit(wrote)
        uyvy.get(result)
        return result
    }

    // Native code needs direct buffers; a heap buffer is copied into one.
    private fun direct(buffer: ByteBuffer): ByteBuffer {
        if (buffer.isDirect) return buffer
        // Copies from a duplicate so the camera buffer's position is left unchanged.
        val copy = ByteBuffer.allocateDirect(buffer.remaining())
        copy.put(buffer.duplicate())
        copy.flip()
        return copy
    }

    private fun stopEncoders() {
        // The flag is cleared before the join so the loop can exit. The join waits at most 400 ms.
        consumingAudio = false
        audioRunning.set(false)
        audioThread?.join(400)
        audioThread = null
        audioEncoder?.stop()
        audioEncoder = null
        openedAudio = null
        synchronized(this) {
            videoEncoder?.stop()
            videoEncoder = null
        }
        // Restarts the frame counter, so timestamps begin again at zero with the next encoder.
        videoFrames.set(0)
        // Clearing these lets the next start choose fps, codec and formats afresh.
        profileReady = false
        cachedVideoFormat = null
        cachedAudioFormat = null
        parameterSets = ByteArray(0)
    }

    // The first start after the encoders stop fixes fps and codec; later starts
    // reuse them until the encoders stop again.
    private fun applyProfile(fps: Int, hevc: Boolean) {
        if (!profileReady) {
            this.fps = fps
            this.hevc = hevc
        }
    }

    /** Run on the sink and wait; false on timeout keeps callers from hanging. */
    private fun awaitSink(block: () -> Boolean): Boolean {
        val latch = CountDownLatch(1)
        val ok = AtomicBoolean(false)
        sink.post {
            try {
                ok.set(block())
            } catch (error: Exception) {
                Log.e(TAG, "pipeline", error)
                ok.set(false)
            } finally {
                latch.countDown()
            }
        }
        // On timeout the block may still run later on the sink; the caller only sees false.
        if (!latch.await(3, TimeUnit.SECONDS)) return false
        return ok.get()
    }

    private fun MediaFormat.byteBufferBytes(key: String): ByteArray? =
        getByteBuffer(key)?.readBytes()

    /** Copies the remaining bytes through a duplicate, so this buffer's position does not move. */
    private fun ByteBuffer.readBytes(): ByteArray {
        val bytes = ByteArray(remaining())
        duplicate().get(bytes)
        return bytes
    }

    private companion object {
        const val TAG = "PirogovCam"
    }
}
