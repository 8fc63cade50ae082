/*
 * Stand-in for the NDI Advanced SDK (the compressed, HX, sending part), built as
 * libndi_advanced.so. It replaces the Advanced SDK library and header that the ndi_hx library
 * links against, declares only what src/main/cpp/ndi_hx.c calls, and was written for this project
 * from those calls. It sends nothing over the network: a sender keeps its name, checks and counts
 * the compressed frames and audio it is given, reports no receivers and no tally, asks for a key
 * frame until one of the current format arrives, and prints what it received to stderr once a
 * second.
 */
#ifndef NDI_ADVANCED_H
#define NDI_ADVANCED_H

#include <stddef.h>
#include <stdint.h>

#ifdef __cplusplus
extern "C" {
#endif

/** Codecs a compressed frame can carry, both as Annex-B byte streams. */
typedef enum {
    NDI_ADV_H264 = 1,
    NDI_ADV_HEVC = 2,
} ndi_adv_codec;

/** Size, rate and codec of a compressed video stream. */
typedef struct {
    ndi_adv_codec codec;
    int width;
    int height;
    int frame_rate_n;
    int frame_rate_d;
} ndi_adv_video_format;

/**
 * One compressed access unit: data in Annex-B form (a key frame carries its parameter sets in
 * front), extra the parameter sets alone, also in Annex-B form, or empty.
 */
typedef struct {
    ndi_adv_video_format format;
    int keyframe;
    int64_t pts_us;
    const uint8_t *data;
    size_t size;
    const uint8_t *extra;
    size_t extra_size;
} ndi_adv_video_frame;

/**
 * One block of audio as planar 32-bit float: channel c's samples start channel_stride bytes
 * after channel c-1's.
 */
typedef struct {
    int sample_rate;
    int channels;
    int samples;
    const float *data;
    int channel_stride;
} ndi_adv_audio_frame;

typedef struct ndi_adv_sender ndi_adv_sender;

/** Readies the library; 1 on success, 0 on failure. Needed once before ndi_adv_send_create. */
int ndi_adv_initialize(void);

/**
 * Opens a sender under the source name name. config is a JSON object of settings (such as the
 * vendor's name and id), or NULL for the defaults. NULL on failure (see ndi_adv_last_error).
 */
ndi_adv_sender *ndi_adv_send_create(const char *name, const char *config);

/** Closes a sender from ndi_adv_send_create. */
void ndi_adv_send_destroy(ndi_adv_sender *sender);

/** Sends one compressed frame; 0 on success, negative when the frame is refused. */
int ndi_adv_send_video(ndi_adv_sender *sender, const ndi_adv_video_frame *frame);

/** Sends one block of audio; 0 on success, negative when the block is refused. */
int ndi_adv_send_audio(ndi_adv_sender *sender, const ndi_adv_audio_frame *frame);

/** 1 when the next frame of this format should be a key frame, 0 otherwise. */
int ndi_adv_send_keyframe_required(ndi_adv_sender *sender, const ndi_adv_video_format *format);

/** Number of receivers connected to the sender now. */
int ndi_adv_send_connections(ndi_adv_sender *sender);

/** Whether receivers show the sender on programme and on preview (each 0 or 1). */
void ndi_adv_send_tally(ndi_adv_sender *sender, int *program, int *preview);

/** Text of the last failure of any call above, "" when none has failed. */
const char *ndi_adv_last_error(void);

#ifdef __cplusplus
}
#endif

#endif
