// Device stand-in for Robolectric: a hardware H.264 or HEVC encoder's output, replacing the codec.
package ru.cymeno.camera.device

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.roundToInt

/**
 * Annex-B access units: the first frame, a frame asked for by [requestSync] and each frame the
 * format's key-frame interval comes round on is an IDR slice led by the parameter sets; the others
 * are non-IDR slices. A slice carries its input frame's luma, one sample in 8×8, behind a slice
 * header. The parameter sets describe the configured size and go into the output format as an
 * encoder's codec config does: H.264's SPS as csd-0 and PPS as csd-1, HEVC's VPS, SPS and PPS
 * together as csd-0.
 */
internal class VideoStream(private val hevc: Boolean) : EncoderStream(LARGEST_FRAME, LARGEST_FRAME / 16) {
    private var width = 0
    private var height = 0
    /** Frames from one sync frame to the next; 0 makes every frame one, -1 only the first. */
    private var keyEvery = -1
    private var sinceKey = 0
    private var frames = 0
    private var idrs = 0
    @Volatile
    private var syncRequested = false
    private var parameterSets = ByteArray(0)
    private val syncOutputs = Collections.newSetFromMap(IdentityHashMap<ByteBuffer, Boolean>())

    override fun copy() = VideoStream(hevc)

    override fun requestSync() {
        syncRequested = true
    }

    override fun isSyncFrame(output: ByteBuffer): Boolean = output in syncOutputs

    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        width = format.getInteger(MediaFormat.KEY_WIDTH)
        height = format.getInteger(MediaFormat.KEY_HEIGHT)
        val fps = format.getNumber(MediaFormat.KEY_FRAME_RATE, 30).toFloat()
        val interval = format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).toFloat()
        keyEvery = if (interval < 0) -1 else (interval * fps).roundToInt()
        frames = 0
        sinceKey = 0
        idrs = 0
        syncRequested = false
        // The output format is this object: the codec config joins what the caller configured.
        if (hevc) {
            val sets = listOf(vps(), sps(), pps())
            parameterSets = sets.fold(ByteArray(0)) { all, set -> all + set }
            format.setByteBuffer("csd-0", ByteBuffer.wrap(parameterSets))
        } else {
            val sps = sps()
            val pps = pps()
            parameterSets = sps + pps
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
        }
    }

    override fun process(input: ByteBuffer, output: ByteBuffer) {
        if (!input.hasRemaining()) return
        val sync = frames == 0 || syncRequested || keyEvery == 0 || (keyEvery > 0 && sinceKey >= keyEvery)
        if (sync) {
            syncRequested = false
            sinceKey = 0
            output.put(parameterSets)
            syncOutputs.add(output)
        } else {
            syncOutputs.remove(output)
        }
        output.put(slice(input, sync))
        if (sync) idrs++
        sinceKey++
        frames++
    }

    /** The slice's header fields up to its type and order, then the luma samples. */
    private fun slice(input: ByteBuffer, idr: Boolean): ByteArray {
        val bits = Bits()
        val header = if (hevc) {
            bits.u(1, 1) // first_slice_segment_in_pic_flag
            if (idr) bits.u(1, 0) // no_output_of_prior_pics_flag
            bits.ue(0) // slice_pic_parameter_set_id
            bits.ue(if (idr) 2 else 1) // slice_type I or P
            if (!idr) bits.u(8, sinceKey and 0xFF) // slice_pic_order_cnt_lsb
            byteArrayOf(((if (idr) 19 else 1) shl 1).toByte(), 1) // IDR_W_RADL or TRAIL_R
        } else {
            bits.ue(0) // first_mb_in_slice
            bits.ue(if (idr) 7 else 5) // slice_type I or P
            bits.ue(0) // pic_parameter_set_id
            bits.u(4, sinceKey and 0xF) // frame_num
            if (idr) bits.ue(idrs and 0xFFFF) // idr_pic_id
            byteArrayOf(if (idr) 0x65 else 0x41) // IDR or non-IDR slice
        }
        bits.alignWithOnes()
        val start = input.position()
        val samples = ByteArrayOutputStream(width * height / 64 + 1)
        for (y in 0 until height step 8) {
            for (x in 0 until width step 8) {
                val at = y * width + x
                if (at < input.remaining()) samples.write(input.get(start + at).toInt())
            }
        }
        bits.bytes(samples.toByteArray())
        return nal(header, bits.trailing())
    }

    private fun sps(): ByteArray {
        val bits = Bits()
        if (hevc) {
            val codedWidth = (width + 7) / 8 * 8
            val codedHeight = (height + 7) / 8 * 8
            bits.u(4, 0) // sps_video_parameter_set_id
            bits.u(3, 0) // sps_max_sub_layers_minus1
            bits.u(1, 1) // sps_temporal_id_nesting_flag
            profileTierLevel(bits)
            bits.ue(0) // sps_seq_parameter_set_id
            bits.ue(1) // chroma_format_idc 4:2:0
            bits.ue(codedWidth)
            bits.ue(codedHeight)
            val cropped = codedWidth != width || codedHeight != height
            bits.u(1, if (cropped) 1 else 0) // conformance_window_flag
            if (cropped) {
                bits.ue(0)
                bits.ue((codedWidth - width) / 2)
                bits.ue(0)
                bits.ue((codedHeight - height) / 2)
            }
            bits.ue(0) // bit_depth_luma_minus8
            bits.ue(0) // bit_depth_chroma_minus8
            bits.ue(4) // log2_max_pic_order_cnt_lsb_minus4
            bits.u(1, 1) // sps_sub_layer_ordering_info_present_flag
            bits.ue(1) // sps_max_dec_pic_buffering_minus1
            bits.ue(0) // sps_max_num_reorder_pics
            bits.ue(0) // sps_max_latency_increase_plus1
            bits.ue(0) // log2_min_luma_coding_block_size_minus3
            bits.ue(3) // log2_diff_max_min_luma_coding_block_size
            bits.ue(0) // log2_min_luma_transform_block_size_minus2
            bits.ue(3) // log2_diff_max_min_luma_transform_block_size
            bits.ue(0) // max_transform_hierarchy_depth_inter
            bits.ue(0) // max_transform_hierarchy_depth_intra
            bits.u(4, 0) // scaling_list, amp, sample_adaptive_offset, pcm
            bits.ue(0) // num_short_term_ref_pic_sets
            bits.u(5, 0) // long_term_ref_pics, temporal_mvp, strong_intra_smoothing, vui, extension
            return nal(byteArrayOf((33 shl 1).toByte(), 1), bits.trailing())
        }
        val mbWidth = (width + 15) / 16
        val mbHeight = (height + 15) / 16
        bits.u(8, 66) // profile_idc: Baseline
        bits.u(8, 0xC0) // constraint_set0_flag, constraint_set1_flag
        bits.u(8, if (mbWidth * mbHeight <= 8192) 40 else 51) // level_idc 4.0 or 5.1
        bits.ue(0) // seq_parameter_set_id
        bits.ue(0) // log2_max_frame_num_minus4
        bits.ue(2) // pic_order_cnt_type
        bits.ue(1) // max_num_ref_frames
        bits.u(1, 0) // gaps_in_frame_num_value_allowed_flag
        bits.ue(mbWidth - 1)
        bits.ue(mbHeight - 1)
        bits.u(1, 1) // frame_mbs_only_flag
        bits.u(1, 1) // direct_8x8_inference_flag
        val cropped = mbWidth * 16 != width || mbHeight * 16 != height
        bits.u(1, if (cropped) 1 else 0) // frame_cropping_flag
        if (cropped) {
            bits.ue(0)
            bits.ue((mbWidth * 16 - width) / 2)
            bits.ue(0)
            bits.ue((mbHeight * 16 - height) / 2)
        }
        bits.u(1, 0) // vui_parameters_present_flag
        return nal(byteArrayOf(0x67), bits.trailing())
    }

    private fun pps(): ByteArray {
        val bits = Bits()
        bits.ue(0) // pic_parameter_set_id
        bits.ue(0) // seq_parameter_set_id
        if (hevc) {
            bits.u(5, 0) // dependent_slice_segments, output_flag_present, num_extra_slice_header_bits
            bits.u(2, 0) // sign_data_hiding, cabac_init_present
            bits.ue(0) // num_ref_idx_l0_default_active_minus1
            bits.ue(0) // num_ref_idx_l1_default_active_minus1
            bits.se(0) // init_qp_minus26
            bits.u(3, 0) // constrained_intra_pred, transform_skip_enabled, cu_qp_delta_enabled
            bits.se(0) // pps_cb_qp_offset
            bits.se(0) // pps_cr_qp_offset
            bits.u(10, 0) // chroma offsets present … lists_modification_present
            bits.ue(0) // log2_parallel_merge_level_minus2
            bits.u(2, 0) // slice_segment_header_extension_present, pps_extension_present
            return nal(byteArrayOf((34 shl 1).toByte(), 1), bits.trailing())
        }
        bits.u(2, 0) // entropy_coding_mode_flag, bottom_field_pic_order_in_frame_present_flag
        bits.ue(0) // num_slice_groups_minus1
        bits.ue(0) // num_ref_idx_l0_default_active_minus1
        bits.ue(0) // num_ref_idx_l1_default_active_minus1
        bits.u(3, 0) // weighted_pred_flag, weighted_bipred_idc
        bits.se(0) // pic_init_qp_minus26
        bits.se(0) // pic_init_qs_minus26
        bits.se(0) // chroma_qp_index_offset
        bits.u(1, 1) // deblocking_filter_control_present_flag
        bits.u(2, 0) // constrained_intra_pred_flag, redundant_pic_cnt_present_flag
        return nal(byteArrayOf(0x68), bits.trailing())
    }

    private fun vps(): ByteArray {
        val bits = Bits()
        bits.u(4, 0) // vps_video_parameter_set_id
        bits.u(2, 3) // vps_base_layer_internal_flag, vps_base_layer_available_flag
        bits.u(6, 0) // vps_max_layers_minus1
        bits.u(3, 0) // vps_max_sub_layers_minus1
        bits.u(1, 1) // vps_temporal_id_nesting_flag
        bits.u(16, 0xFFFF) // vps_reserved_0xffff_16bits
        profileTierLevel(bits)
        bits.u(1, 1) // vps_sub_layer_ordering_info_present_flag
        bits.ue(1) // vps_max_dec_pic_buffering_minus1
        bits.ue(0) // vps_max_num_reorder_pics
        bits.ue(0) // vps_max_latency_increase_plus1
        bits.u(6, 0) // vps_max_layer_id
        bits.ue(0) // vps_num_layer_sets_minus1
        bits.u(2, 0) // vps_timing_info_present_flag, vps_extension_flag
        return nal(byteArrayOf((32 shl 1).toByte(), 1), bits.trailing())
    }

    /** Main profile, main tier, level 4.1 up to 1080p and 5.1 above. */
    private fun profileTierLevel(bits: Bits) {
        bits.u(2, 0) // general_profile_space
        bits.u(1, 0) // general_tier_flag
        bits.u(5, 1) // general_profile_idc: Main
        bits.u(32, 0x60000000) // general_profile_compatibility_flags: Main and Main 10
        bits.u(4, 0b1001) // progressive_source, interlaced_source, non_packed_constraint, frame_only_constraint
        bits.u(32, 0) // general_reserved_zero_43bits and general_inbld_flag
        bits.u(12, 0)
        bits.u(8, if (width * height <= 2_228_224) 123 else 153) // general_level_idc
    }

    /** A start code, the NAL header and the payload with emulation prevention bytes put in. */
    private fun nal(header: ByteArray, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(rbsp.size + rbsp.size / 64 + 8)
        out.write(START_CODE)
        out.write(header)
        var zeros = 0
        for (byte in rbsp) {
            val value = byte.toInt() and 0xFF
            if (zeros >= 2 && value <= 3) {
                out.write(3)
                zeros = 0
            }
            out.write(value)
            zeros = if (value == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }

    /** Writes a NAL unit's payload bit by bit, most significant first. */
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0

        fun u(length: Int, value: Int) {
            for (shift in length - 1 downTo 0) bit((value ushr shift) and 1)
        }

        /** Exp-Golomb: as many zeros as the value plus one has bits after the first, then it. */
        fun ue(value: Int) {
            val coded = value + 1
            val length = 32 - Integer.numberOfLeadingZeros(coded)
            u(length - 1, 0)
            u(length, coded)
        }

        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        fun alignWithOnes() {
            while (count != 0) bit(1)
        }

        /** Whole bytes; the writer must be aligned. */
        fun bytes(data: ByteArray) = out.write(data)

        /** The stop bit and the zeros to the byte's end, and the payload so far. */
        fun trailing(): ByteArray {
            bit(1)
            while (count != 0) bit(0)
            return out.toByteArray()
        }

        private fun bit(value: Int) {
            current = (current shl 1) or value
            if (++count == 8) {
                out.write(current)
                current = 0
                count = 0
            }
        }
    }

    private companion object {
        /** A 4K frame of 12-bit YUV, the largest the cameras hand over. */
        const val LARGEST_FRAME = 3840 * 2160 * 3 / 2
        val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}
