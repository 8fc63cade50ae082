/*
 * Converts H.264/HEVC stream data into Annex-B form, where every NAL unit is preceded by a start
 * code. split finds start codes with nalRanges, reads each NAL's type from its first header byte,
 * and collects the parameter-set NALs along with a keyframe flag. parameterSetsFromCodecConfig
 * turns codec configuration into one start-code-delimited array: csd0 in avcC or hvcC layout,
 * followed by csd1. avccToAnnexB and hevcConfigToAnnexB both decode the length-prefixed NALs
 * through readLengthPrefixed. No state is kept between calls.
 */
package ru.cymeno.camera.domain

/**
 * Утилиты для работы с NAL-единицами в формате Annex-B (стартовый код 0x000001 или 0x00000001 как разделитель)
 * и конфигурациями кодеков.
 */
internal object AnnexB {
    /**
     * Result of split; parameterSets is empty when the frame holds no parameter-set NAL.
     */
    data class Split(
        /** SPS/PPS (и VPS для HEVC), собранные из всех NAL-единиц кадра в одну последовательность Annex-B. */
        val parameterSets: ByteArray,
        /** true, если в кадре есть IDR NAL. */
        val keyframe: Boolean
    )

    /**
     * Извлекает все параметрические наборы (SPS/PPS/VPS) из Annex-B кадра.
     *
     * @param frame     Кадр в формате Annex-B.
     * @param hevc      true для H.265/HEVC, false для H.264/AVC.
     */
    fun split(frame: ByteArray, hevc: Boolean): Split {
        val ranges = nalRanges(frame)
        val paramBuffer = ArrayList<Byte>(64)
        var keyframe = false

        for (range in ranges) {
            // A start code at the very end of the frame leaves no header byte, so that range is
            // skipped.
            if (range.header >= frame.size) continue
            val header = frame[range.header].toInt() and 0xFF
            // HEVC keeps the type in bits 1-6 of the first header byte and H.264 in the low five
            // bits, so H.264 0x67 gives 7 (SPS) and HEVC 0x40 gives 32 (VPS).
            val type = if (hevc) (header shr 1) and 0x3F else header and 0x1F
            val isParam = if (hevc) {
                when (type) {
                    32 -> true // VPS
                    33 -> true // SPS
                    34 -> true // PPS
                    else -> false
                }
            } else {
                when (type) {
                    7 -> true // SPS
                    8 -> true // PPS
                    else -> false
                }
            }
            val isIdr = if (hevc) {
                when (type) {
                    19, 20 -> true // IDR
                    else -> false
                }
            } else {
                type == 5 // IDR
            }
            if (isIdr) keyframe = true
            if (isParam) {
                // The copy runs from this NAL's start code up to the next one, so each set keeps
                // its own start code and the buffer is already Annex-B.
                for (i in range.start until range.next) {
                    paramBuffer += frame[i]
                }
            }
        }

        return Split(paramBuffer.toByteArray(), keyframe)
    }

    /**
     * Восстанавливает SPS/PPS/VPS в формате Annex-B из полей конфигурации кодека.
     * AVCC (H.264: `avcC`) содержит NAL-юниты с 2-байтными длинами (два массива: SPS и PPS).
     * HVCC (H.265: `hvcC`) содержит заголовочные массивы с VPS/SPS/PPS.
     */
    fun parameterSetsFromCodecConfig(csd0: ByteArray?, csd1: ByteArray?, hevc: Boolean): ByteArray {
        val out = ArrayList<ByteArray>(2)
        if (csd0 != null && csd0.isNotEmpty()) {
            // Converted csd0 goes first; if conversion returns null or nothing, only csd1
            // contributes.
            val converted = if (hevc) hevcConfigToAnnexB(csd0) else avccToAnnexB(csd0)
            if (converted != null && converted.isNotEmpty()) out += converted
        }
        if (csd1 != null && csd1.isNotEmpty()) {
            // A csd1 without a start code gets a 4-byte one prepended; if both inputs are null or
            // empty the result is empty.
            out += if (csd1.startsWithStartCode()) csd1 else csd1.startCodePlus()
        }
        var total = 0
        for (chunk in out) total += chunk.size
        val result = ByteArray(total)
        var offset = 0
        for (chunk in out) {
            chunk.copyInto(result, destinationOffset = offset)
            offset += chunk.size
        }
        return result
    }

    /**
     * start is the first zero of the start code, header is the byte after it, next is the
     * following start code or the frame end.
     */
    private data class NalRange(val start: Int, val header: Int, val next: Int)

    private fun nalRanges(frame: ByteArray): List<NalRange> {
        val starts = ArrayList<Int>()
        var i = 0
        /**
         * The bound keeps frame[i + 3] readable; after a match the scan jumps past the start code
         * so its zeros are not matched again.
         */
        while (i + 3 < frame.size) {
            if (frame[i] == 0.toByte() && frame[i + 1] == 0.toByte()) {
                if (frame[i + 2] == 1.toByte()) {
                    starts += i
                    i += 3
                    continue
                }
                if (frame[i + 2] == 0.toByte() && frame[i + 3] == 1.toByte()) {
                    starts += i
                    i += 4
                    continue
                }
            }
            i++
        }
        if (starts.isEmpty()) return emptyList()
        val result = ArrayList<NalRange>(starts.size)
        for (idx in starts.indices) {
            val s = starts[idx]
            // The 3- or 4-byte form is detected again to place the header; for a trailing start
            // code this index can exceed the frame.
            val headerIndex = if (s + 3 < frame.size && frame[s + 2] == 1.toByte()) s + 3 else s + 4
            val nextStart = if (idx + 1 < starts.size) starts[idx + 1] else frame.size
            result += NalRange(s, headerIndex, nextStart)
        }
        return result
    }

    /**
     * Bytes 0-4 are skipped. Byte 5's low five bits give the SPS count (0xE1 gives 1), and after
     * the SPS a full byte gives the PPS count. Input already in Annex-B form is returned
     * unchanged; null means too short or nothing extracted.
     */
    fun avccToAnnexB(csd: ByteArray): ByteArray? {
        if (csd.startsWithStartCode()) return csd
        if (csd.size < 7) return null
        var offset = 5
        val out = ArrayList<Byte>()
        val sps = csd[offset].toInt() and 0x1F
        offset++
        offset = readLengthPrefixed(csd, offset, sps, out) ?: return out.toByteArray().takeIf { it.isNotEmpty() }
        if (offset >= csd.size) return out.toByteArray().takeIf { it.isNotEmpty() }
        val pps = csd[offset].toInt() and 0xFF
        offset++
        readLengthPrefixed(csd, offset, pps, out)
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }

    /**
     * Byte 22 gives the array count. Each array is one skipped type byte, a two-byte big-endian
     * NAL count, then the NALs. A truncated array ends the loop, keeping the NALs gathered so far.
     */
    fun hevcConfigToAnnexB(csd: ByteArray): ByteArray? {
        if (csd.startsWithStartCode()) return csd
        if (csd.size < 23) return null
        var offset = 22
        val arrays = csd[offset].toInt() and 0xFF
        offset++
        val out = ArrayList<Byte>()
        repeat(arrays) {
            // The type byte and the two count bytes must all be present.
            if (offset + 3 > csd.size) return out.toByteArray().takeIf { it.isNotEmpty() }
            offset++ // array_completeness + reserved + type
            val count = ((csd[offset].toInt() and 0xFF) shl 8) or (csd[offset + 1].toInt() and 0xFF)
            offset += 2
            val next = readLengthPrefixed(csd, offset, count, out)
            if (next == null) return out.toByteArray().takeIf { it.isNotEmpty() }
            offset = next
        }
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }

    /**
     * Reads count NALs, each a two-byte big-endian length followed by its payload, and writes a
     * 4-byte start code plus the payload to out; for example, length bytes 00 1A copy 26 bytes.
     * Returns the offset after the last NAL, or null on a zero length or an overrun, with earlier
     * NALs left in out.
     */
    private fun readLengthPrefixed(source: ByteArray, start: Int, count: Int, out: ArrayList<Byte>): Int? {
        var offset = start
        repeat(count) {
            if (offset + 2 > source.size) return null
            val len = ((source[offset].toInt() and 0xFF) shl 8) or (source[offset + 1].toInt() and 0xFF)
            offset += 2
            if (len <= 0 || offset + len > source.size) return null
            out += 0.toByte()
            out += 0.toByte()
            out += 0.toByte()
            out += 1.toByte()
            for (i in 0 until len) out += source[offset + i]
            offset += len
        }
        return offset
    }

    private fun ByteArray.startsWithStartCode(): Boolean {
        // The 4-byte form is tested first; either form counts.
        if (size >= 4 && this[0] == 0.toByte() && this[1] == 0.toByte() && this[2] == 0.toByte() && this[3] == 1.toByte()) {
            return true
        }
        return size >= 3 && this[0] == 0.toByte() && this[1] == 0.toByte() && this[2] == 1.toByte()
    }

    private fun ByteArray.startCodePlus(): ByteArray {
        // The new array is zero-filled, so setting index 3 yields 00 00 00 01 ahead of the copied
        // data.
        val result = ByteArray(size + 4)
        result[3] = 1
        copyInto(result, destinationOffset = 4)
        return result
    }
}
