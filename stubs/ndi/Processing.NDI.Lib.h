/*
 * Stand-in for the NDI SDK's header, for the stand-in library libndi.so (ndi_sdk.c). It declares,
 * under the names of the SDK's documented C API, only the members that src/main/cpp/ndi_bridge.c
 * and src/main/cpp/ndi_hx.c call, and was written for this project from the SDK's documentation
 * and those calls. The bridges build the same way against the real SDK header.
 */
#ifndef PROCESSING_NDI_LIB_H
#define PROCESSING_NDI_LIB_H

#include <stdbool.h>
#include <stdint.h>

#ifdef __cplusplus
extern "C" {
#endif

/** Four characters packed into 32 bits, the first in the lowest byte. */
#define NDI_STAND_IN_FOURCC(a, b, c, d) \
    ((uint32_t)(a) | ((uint32_t)(b) << 8) | ((uint32_t)(c) << 16) | ((uint32_t)(d) << 24))

/** Pixel layouts of a video frame. */
typedef enum NDIlib_FourCC_video_type_e {
    /** 4:2:2, U Y0 V Y1: four bytes for every two pixels. */
    NDIlib_FourCC_type_UYVY = NDI_STAND_IN_FOURCC('U', 'Y', 'V', 'Y'),
} NDIlib_FourCC_video_type_e;

/** How the lines of a frame were scanned. */
typedef enum NDIlib_frame_format_type_e {
    NDIlib_frame_format_type_progressive = 1,
} NDIlib_frame_format_type_e;

/** A timecode that asks the SDK to make one up from its own clock. */
#define NDIlib_send_timecode_synthesize INT64_MAX

/** A sender; NULL for none. */
typedef struct ndi_stand_in_sender *NDIlib_send_instance_t;

/** Settings of a new sender: its source name. */
typedef struct NDIlib_send_create_t {
    const char *p_ndi_name;
} NDIlib_send_create_t;

/**
 * One video frame of xres by yres pixels at frame_rate_N / frame_rate_D frames a second. An
 * uncompressed frame holds yres lines of line_stride_in_bytes bytes at p_data; a compressed one
 * holds data_size_in_bytes bytes there.
 */
typedef struct NDIlib_video_frame_v2_t {
    int xres;
    int yres;
    NDIlib_FourCC_video_type_e FourCC;
    int frame_rate_N;
    int frame_rate_D;
    NDIlib_frame_format_type_e frame_format_type;
    int64_t timecode;
    uint8_t *p_data;
    union {
        int line_stride_in_bytes;
        int data_size_in_bytes;
    };
} NDIlib_video_frame_v2_t;

/**
 * One block of audio as planar 32-bit float: channel c's no_samples samples start
 * channel_stride_in_bytes bytes after channel c-1's.
 */
typedef struct NDIlib_audio_frame_v2_t {
    int sample_rate;
    int no_channels;
    int no_samples;
    int64_t timecode;
    float *p_data;
    int channel_stride_in_bytes;
} NDIlib_audio_frame_v2_t;

/** Whether receivers show the sender on programme and on preview. */
typedef struct NDIlib_tally_t {
    bool on_program;
    bool on_preview;
} NDIlib_tally_t;

/** Readies the library; false on a processor that it does not support. */
bool NDIlib_initialize(void);

/** Opens a sender; NULL on failure. */
NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t *p_create_settings);

/** Closes a sender. */
void NDIlib_send_destroy(NDIlib_send_instance_t p_instance);

/** Sends one video frame; the SDK is done with it on return. */
void NDIlib_send_send_video_v2(NDIlib_send_instance_t p_instance, const NDIlib_video_frame_v2_t *p_video_data);

/** Sends one block of audio; the SDK is done with it on return. */
void NDIlib_send_send_audio_v2(NDIlib_send_instance_t p_instance, const NDIlib_audio_frame_v2_t *p_audio_data);

/** The number of receivers connected now, waiting up to timeout_in_ms for one when there is none. */
int NDIlib_send_get_no_connections(NDIlib_send_instance_t p_instance, uint32_t timeout_in_ms);

/**
 * Writes the tally as it stands into *p_tally; true when it changed since the last call, waiting
 * up to timeout_in_ms for a change.
 */
bool NDIlib_send_get_tally(NDIlib_send_instance_t p_instance, NDIlib_tally_t *p_tally, uint32_t timeout_in_ms);

#ifdef __cplusplus
}
#endif

#endif
