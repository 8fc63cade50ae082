package ru.cymeno.camera.camera

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import ru.cymeno.camera.domain.copyPackedToStrided

/**
 * H.264 or HEVC encoder fed with packed NV12 or I420 frames; [nv12] says which layout it takes.
 * Samples leave with their key-frame flag; the parameter sets leave through the output format.
 */
class VideoEncoder(
    private val onFormat: (MediaFormat) -> Unit,
    private val onSample: (ByteArray, Long, Boolean) -> Unit,
) {
    private var codec: MediaCodec? = null
    /**
     * Serializes start, queue, requestSync and stop so the codec is never released while a buffer
     * is being filled or drained.
     */
    private val lock = Any()
    private val bufferInfo = MediaCodec.BufferInfo()
    /** Row stride and plane height of the codec's input layout. */
    private var stride = 0
    private var sliceHeight = 0
    /** One frame in the input layout, kept from start to start. */
    private var strided = ByteArray(0)
    var width = 0
        private set
    var height = 0
        private set
    var nv12 = true
        private set

    fun start(width: Int, height: Int, fps: Int, hevc: Boolean, bitrate: Int): Boolean {
        synchronized(lock) {
            // Calling start again releases any previous codec first.
            stopLocked()
            this.width = width
            this.height = height
            val mime = if (hevc) CodecSupport.HEVC else CodecSupport.AVC
            val info = CodecSupport.select(mime)
            if (info == null) {
                Log.e(TAG, "no $mime encoder")
                return false
            }
            val (color, semiPlanar) = CodecSupport.pickColor(info, mime)
            nv12 = semiPlanar
            val format = MediaFormat.createVideoFormat(mime, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, color)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // A key frame every second; requestSync asks for one in between.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val created = try {
                MediaCodec.createByCodecName(info.name)
            } catch (error: Exception) {
                Log.e(TAG, "video encoder", error)
                return false
            }
            try {
                created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                created.start()
                // The codec names its input layout; without one (or with 0) the rows are packed.
                val input = created.inputFormat
                stride = if (input.containsKey(MediaFormat.KEY_STRIDE)) {
                    maxOf(width, input.getInteger(MediaFormat.KEY_STRIDE))
                } else {
                    width
                }
                sliceHeight = if (input.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
                    maxOf(height, input.getInteger(MediaFormat.KEY_SLICE_HEIGHT))
                } else {
                    height
                }
            } catch (error: Exception) {
                Log.e(TAG, "video configure", error)
                created.release()
                return false
            }
            // Example: 1920×1080 in a 1920×1088 layout needs 1920·1088·3/2 = 3,133,440 bytes.
            strided = ByteArray(stride * sliceHeight * 3 / 2)
            codec = created
            return true
        }
    }

    /** [data] is one packed frame of the started size; [ptsUs] is its presentation time. */
    fun queue(data: ByteArray, ptsUs: Long) {
        synchronized(lock) {
            val encoder = codec ?: return
            try {
                val size = copyPackedToStrided(data, width, height, strided, stride, sliceHeight, nv12)
                // A frame that does not fill the started size is dropped.
                if (size < 0) return
                val inputIndex = encoder.dequeueInputBuffer(10_000)
                // If no input buffer frees up within 10 ms, the frame is dropped.
                if (inputIndex >= 0) {
                    val input = encoder.getInputBuffer(inputIndex) ?: return
                    input.clear()
                    input.put(strided, 0, size)
                    encoder.queueInputBuffer(inputIndex, 0, size, ptsUs, 0)
                }
                // Draining after each input frees output buffers so later input buffers become
                // available.
                drainLocked(encoder)
            } catch (error: Exception) {
                Log.e(TAG, "video queue", error)
            }
        }
    }

    /** Asks for a sync frame, so a new file or receiver can start decoding from the next one. */
    fun requestSync() {
        synchronized(lock) {
            val encoder = codec ?: return
            val request = Bundle()
            request.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            try {
                encoder.setParameters(request)
            } catch (error: Exception) {
                Log.e(TAG, "sync request", error)
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            stopLocked()
        }
    }

    /**
     * Caller must hold lock; a zero timeout keeps this non-blocking.
     */
    private fun drainLocked(current: MediaCodec) {
        while (true) {
            val outputIndex = current.dequeueOutputBuffer(bufferInfo, 0)
            when {
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                    onFormat(current.outputFormat)
                outputIndex >= 0 -> {
                    val output = current.getOutputBuffer(outputIndex)
                    // Codec-config buffers are skipped; the parameter sets go out through onFormat.
                    val configuration = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    if (output != null && bufferInfo.size > 0 && !configuration) {
                        val bytes = ByteArray(bufferInfo.size)
                        output.position(bufferInfo.offset)
                        output.limit(bufferInfo.offset + bufferInfo.size)
                        output.get(bytes)
                        val keyFrame = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                        onSample(bytes, bufferInfo.presentationTimeUs, keyFrame)
                    }
                    current.releaseOutputBuffer(outputIndex, false)
                }
                else -> return
            }
        }
    }

    private fun stopLocked() {
        val current = codec
        // Cleared first so a later queue returns at once; stop errors are swallowed so release
        // still runs.
        codec = null
        if (current != null) {
            try {
                current.stop()
            } catch (_: Exception) {
            }
            current.release()
        }
    }

    companion object {
        private const val TAG = "PirogovCam"
    }
}
