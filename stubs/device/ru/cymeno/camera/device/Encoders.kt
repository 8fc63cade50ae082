// Device stand-in for Robolectric: the phone's encoders as MediaCodecList lists them and MediaCodec runs them, replacing the codec service.
package ru.cymeno.camera.device

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Hardware H.264 and HEVC encoders up to 4K (level 5.1) and a software AAC-LC encoder. Each is
 * found by its name and by its type, and runs as a [VideoStream] or an [AudioStream].
 */
internal object Encoders {
    private const val AVC_NAME = "device.avc.encoder"
    private const val HEVC_NAME = "device.hevc.encoder"
    private const val AAC_NAME = "device.aac.encoder"

    /**
     * Lists only these three encoders, with fixed profiles, levels and ranges, whereas a real
     * MediaCodecList reports whatever codecs and capabilities the phone itself provides.
     */
    fun install() {
        ShadowMediaCodecList.addCodec(
            video(
                AVC_NAME, MediaFormat.MIMETYPE_VIDEO_AVC,
                listOf(
                    CodecProfileLevel.AVCProfileBaseline,
                    CodecProfileLevel.AVCProfileMain,
                    CodecProfileLevel.AVCProfileHigh,
                ).map { level(it, CodecProfileLevel.AVCLevel51) },
            )
        )
        ShadowMediaCodecList.addCodec(
            video(
                HEVC_NAME, MediaFormat.MIMETYPE_VIDEO_HEVC,
                listOf(level(CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51)),
            )
        )
        ShadowMediaCodecList.addCodec(audio())
        register(AVC_NAME, MediaFormat.MIMETYPE_VIDEO_AVC, VideoStream(hevc = false))
        register(HEVC_NAME, MediaFormat.MIMETYPE_VIDEO_HEVC, VideoStream(hevc = true))
        register(AAC_NAME, MediaFormat.MIMETYPE_AUDIO_AAC, AudioStream())
    }

    /** [stream] serves codecs made by name and by type; each codec then runs its own copy. */
    private fun register(name: String, mime: String, stream: EncoderStream) {
        val config = ShadowMediaCodec.CodecConfig(stream.inputSize, stream.outputSize, stream)
        ShadowMediaCodec.addEncoder(name, config)
        ShadowMediaCodec.addEncoder(mime, config)
    }

    private fun video(name: String, mime: String, levels: List<CodecProfileLevel>): MediaCodecInfo {
        // The ranges a codec's capability list gives; the profile levels narrow them further.
        val ranges = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, mime)
            setString("size-range", "64x64-3840x2160")
            setString("alignment", "2x2")
            setString("block-size", "16x16")
            setString("block-count-range", "1-32640")
            setString("blocks-per-second-range", "1-1958400")
            setString("frame-rate-range", "1-60")
            setString("bitrate-range", "1-100000000")
            setString("feature-bitrate-modes", "VBR,CBR")
        }
        val capabilities = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(ranges)
            .setIsEncoder(true)
            .setProfileLevels(levels.toTypedArray())
            .setColorFormats(
                intArrayOf(
                    CodecCapabilities.COLOR_FormatYUV420Flexible,
                    CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                    CodecCapabilities.COLOR_FormatSurface,
                )
            )
            .build()
        return MediaCodecInfoBuilder.newBuilder()
            .setName(name)
            .setIsEncoder(true)
            .setIsVendor(true)
            .setIsHardwareAccelerated(true)
            .setIsSoftwareOnly(false)
            .setCapabilities(capabilities)
            .build()
    }

    private fun audio(): MediaCodecInfo {
        val ranges = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
            setString("sample-rate-ranges", "8000,11025,12000,16000,22050,24000,32000,44100,48000")
            setString("max-channel-count", "6")
            setString("bitrate-range", "8000-960000")
            setString("feature-bitrate-modes", "CBR")
        }
        val capabilities = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(ranges)
            .setIsEncoder(true)
            .setProfileLevels(
                arrayOf(
                    level(CodecProfileLevel.AACObjectLC, 0),
                    level(CodecProfileLevel.AACObjectHE, 0),
                )
            )
            .build()
        return MediaCodecInfoBuilder.newBuilder()
            .setName(AAC_NAME)
            .setIsEncoder(true)
            .setIsSoftwareOnly(true)
            .setCapabilities(capabilities)
            .build()
    }

    private fun level(profile: Int, level: Int) = CodecProfileLevel().apply {
        this.profile = profile
        this.level = level
    }
}
