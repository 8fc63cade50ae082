package ru.cymeno.camera.camera

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

/**
 * Capability probing for MediaCodec encoders.
 *
 * Hardware encoders are preferred; software-only ones (e.g. c2.android.*)
 * are used only when nothing else is available.
 */
object CodecSupport {

    const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC          // "video/avc" = H.264
    const val HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC        // "video/hevc" = H.265
    const val AAC = MediaFormat.MIMETYPE_AUDIO_AAC          // "audio/mp4a-latm"

    fun hasHardware(mime: String): Boolean =
        encoders(mime).any { !it.isSoftware() }

    fun select(mime: String): MediaCodecInfo? {
        val all = encoders(mime)
        // Hardware encoders win; otherwise the first software one is used. Returns null when no
        // encoder handles mime.
        return all.firstOrNull { !it.isSoftware() } ?: all.firstOrNull()
    }

    private fun encoders(mime: String): List<MediaCodecInfo> {
        // REGULAR_CODECS omits codecs meant only for tunneled or secure playback.
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        return list.codecInfos.filter { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
        }
    }

    /**
     * isSoftwareOnly exists from Android Q; older releases fall back to matching known software
     * name prefixes.
     */
    private fun MediaCodecInfo.isSoftware(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isSoftwareOnly
        else name.lowercase().let { it.startsWith("omx.google.") || it.startsWith("c2.android.") }

    /**
     * Picks an input color format and whether it is semi-planar.
     * Preference: semi-planar formats > YUV420 planar > YUV420 flexible.
     */
    fun pickColor(info: MediaCodecInfo, mime: String): Pair<Int, Boolean> {
        val caps = info.getCapabilitiesForType(mime).colorFormats.toSet()
        // Semi-planar formats first.
        val preferred = listOf(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            2130706433,                                                      // vendor semi-planar
        )
        // List order sets the winner when an encoder offers both formats.
        for (p in preferred) if (caps.contains(p)) return p to true

        val planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        if (caps.contains(planar)) return planar to false
        // Returned without checking caps, so a format is always given.
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible to true
    }
}
