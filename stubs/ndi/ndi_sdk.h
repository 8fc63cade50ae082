/*
 * Stand-in for the NDI SDK (the full-bandwidth sending part), built as libndi.so. It replaces the
 * SDK library and header that the ndi_bridge library links against, declares only what
 * src/main/cpp/ndi_bridge.c calls, and was written for this project from those calls. It sends
 * nothing over the network: a sender keeps its name, checks and counts the frames it is given,
 * reports no receivers and no tally, and prints what it received to stderr once a second.
 */
#ifndef NDI_SDK_H
#define NDI_SDK_H

#include <stdint.h>

#ifdef __cplusplus
extern "C" {
#endif

/** Pixel layouts a video frame can carry. */
typedef enum {
    /** 4:2:2, one U Y0 V Y1 group of four bytes for every two pixels. */
    NDI_PIXEL_UYVY = 1,
} ndi_pixel_format;

/** One uncompressed video frame; data holds height rows of line_stride bytes. */
typedef struct {
    int width;
    int height;
    ndi_pixel_format format;
    int frame_rate_n;
    int frame_rate_d;
    const uint8_t *data;
    int line_stride;
} ndi_video_frame;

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
} ndi_audio_frame;

typedef struct ndi_sender ndi_sender;

/** Readies the library; 1 on success, 0 on failure. Needed once before ndi_send_create. */
int ndi_initialize(void);

/** Opens a sender under the source name name; NULL on failure (see ndi_last_error). */
ndi_sender *ndi_send_create(const char *name);

/** Closes a sender from ndi_send_create. */
void ndi_send_destroy(ndi_sender *sender);

/** Sends one video frame; 0 on success, negative when the frame is refused. */
int ndi_send_video(ndi_sender *sender, const ndi_video_frame *frame);

/** Sends one block of audio; 0 on success, negative when the block is refused. */
int ndi_send_audio(ndi_sender *sender, const ndi_audio_frame *frame);

/** Number of receivers connected to the sender now. */
int ndi_send_connections(ndi_sender *sender);

/** Whether receivers show the sender on programme and on preview (each 0 or 1). */
void ndi_send_tally(ndi_sender *sender, int *program, int *preview);

/** Text of the last failure of any call above, "" when none has failed. */
const char *ndi_last_error(void);

#ifdef __cplusplus
}
#endif

#endif
