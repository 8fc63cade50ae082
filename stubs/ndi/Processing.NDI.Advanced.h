/*
 * Stand-in for the NDI Advanced SDK's header, for the stand-in library libndi_advanced.so
 * (ndi_advanced.c). On top of Processing.NDI.Lib.h it declares, under the names of the Advanced
 * SDK's documented C API, only what src/main/cpp/ndi_hx.c calls to send compressed (HX) video,
 * and was written for this project from the Advanced SDK's documentation and those calls. The
 * bridge builds the same way against the real Advanced SDK header.
 */
#ifndef PROCESSING_NDI_ADVANCED_H
#define PROCESSING_NDI_ADVANCED_H

#include "Processing.NDI.Lib.h"

#ifdef __cplusplus
extern "C" {
#endif

/**
 * Video FourCCs of compressed frames at full bandwidth: the frame's p_data holds an
 * NDIlib_compressed_packet_t, followed by its data and extra data.
 */
enum NDIlib_FourCC_video_type_ex_e {
    NDIlib_FourCC_video_type_ex_H264_highest_bandwidth = NDI_STAND_IN_FOURCC('H', '2', '6', '4'),
    NDIlib_FourCC_video_type_ex_HEVC_highest_bandwidth = NDI_STAND_IN_FOURCC('H', 'E', 'V', 'C'),
};

/** Codecs of a compressed packet, both as Annex-B byte streams. */
typedef enum NDIlib_compressed_FourCC_type_e {
    NDIlib_FourCC_type_H264 = NDI_STAND_IN_FOURCC('H', '2', '6', '4'),
    NDIlib_FourCC_type_HEVC = NDI_STAND_IN_FOURCC('H', 'E', 'V', 'C'),
} NDIlib_compressed_FourCC_type_e;

/** The packet version: its header's size in bytes. */
#define NDIlib_compressed_packet_version_0 44
/** Packet flags: a frame that needs others to decode, and one that needs none. */
#define NDIlib_compressed_packet_flags_none 0
#define NDIlib_compressed_packet_flags_keyframe 1

/**
 * The header in front of a compressed frame. data_size bytes of the frame follow it, then
 * extra_data_size bytes of extra data: the codec's parameter sets in Annex-B form, which every key
 * frame carries. pts and dts count in 100 ns.
 */
#pragma pack(push, 1)
typedef struct NDIlib_compressed_packet_t {
    uint32_t version;
    uint32_t fourCC;
    int64_t pts;
    int64_t dts;
    uint64_t reserved;
    uint32_t flags;
    uint32_t data_size;
    uint32_t extra_data_size;
} NDIlib_compressed_packet_t;
#pragma pack(pop)

/**
 * Opens a sender as NDIlib_send_create does, with p_config_data a JSON object of settings (such as
 * the vendor's name and id), or NULL for the defaults. NULL on failure.
 */
NDIlib_send_instance_t NDIlib_send_create_v2(const NDIlib_send_create_t *p_create_settings, const char *p_config_data);

#ifdef __cplusplus
}
#endif

#endif
