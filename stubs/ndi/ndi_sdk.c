/*
 * Stand-in for the NDI SDK library (libndi.so), written for this project from the SDK's
 * documentation and from what src/main/cpp/ndi_bridge.c calls (see Processing.NDI.Lib.h). No
 * network: each sender checks and counts the frames it is given, refuses malformed ones, reports
 * no receivers and no tally, and prints one line a second to stderr, e.g.
 *   ndi stand-in "CymeNo Camera": video 30 frames (total 90) UYVY 1280x720 stride 2560 30/1, audio 47 blocks (total 141) 48000 Hz 1 ch 1024 samples, refused 0, receivers 0
 * with the reason of the newest refusal after a count of refusals above 0, plus one line when it
 * opens and one when it closes.
 */
#define _POSIX_C_SOURCE 200809L

#include "Processing.NDI.Lib.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct ndi_stand_in_sender {
    char *name;
    /* Counts since the last line, and since the sender opened. */
    long video, video_total, audio, audio_total, refused;
    /* Why the newest frame or block was refused. */
    const char *why;
    /* The newest accepted frame and block. */
    NDIlib_video_frame_v2_t last_video;
    NDIlib_audio_frame_v2_t last_audio;
    double last_line;
};

static double now_seconds(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (double)ts.tv_sec + ts.tv_nsec / 1e9;
}

static void print_line(NDIlib_send_instance_t sender)
{
    fprintf(stderr,
            "ndi stand-in \"%s\": video %ld frames (total %ld) UYVY %dx%d stride %d %d/%d, "
            "audio %ld blocks (total %ld) %d Hz %d ch %d samples, refused %ld%s%s, receivers 0\n",
            sender->name, sender->video, sender->video_total,
            sender->last_video.xres, sender->last_video.yres, sender->last_video.line_stride_in_bytes,
            sender->last_video.frame_rate_N, sender->last_video.frame_rate_D,
            sender->audio, sender->audio_total, sender->last_audio.sample_rate,
            sender->last_audio.no_channels, sender->last_audio.no_samples, sender->refused,
            sender->refused > 0 ? ": " : "", sender->refused > 0 ? sender->why : "");
    sender->video = 0;
    sender->audio = 0;
    sender->refused = 0;
    sender->last_line = now_seconds();
}

/** Prints the line once a second has passed since the last one. */
static void tick(NDIlib_send_instance_t sender)
{
    if (now_seconds() - sender->last_line >= 1.0) print_line(sender);
}

/** Counts a refused frame or block and keeps why. */
static void refuse(NDIlib_send_instance_t sender, const char *why)
{
    sender->why = why;
    sender->refused++;
    tick(sender);
}

/** Why a video frame is malformed, NULL when it is not. */
static const char *video_fault(const NDIlib_video_frame_v2_t *frame)
{
    if (frame->FourCC != NDIlib_FourCC_type_UYVY) return "video FourCC is not UYVY";
    if (frame->xres <= 0 || frame->yres <= 0 || (frame->xres & 1) != 0) {
        return "video size is not a positive even width by a positive height";
    }
    if (frame->line_stride_in_bytes < frame->xres * 2) return "line stride is under xres * 2";
    if (frame->frame_rate_N <= 0 || frame->frame_rate_D <= 0) return "frame rate is not positive";
    if (frame->frame_format_type != NDIlib_frame_format_type_progressive) return "video frame is not progressive";
    if (frame->p_data == NULL) return "video frame has no data";
    return NULL;
}

/** Why a block of audio is malformed, NULL when it is not. */
static const char *audio_fault(const NDIlib_audio_frame_v2_t *frame)
{
    if (frame->sample_rate <= 0 || frame->no_channels <= 0 || frame->no_samples <= 0) {
        return "audio rate, channels or samples not positive";
    }
    if (frame->channel_stride_in_bytes < frame->no_samples * (int)sizeof(float)) {
        return "channel stride is under no_samples * 4";
    }
    if (frame->p_data == NULL) return "audio block has no data";
    return NULL;
}

bool NDIlib_initialize(void)
{
    return true;
}

NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t *p_create_settings)
{
    if (p_create_settings == NULL || p_create_settings->p_ndi_name == NULL ||
        p_create_settings->p_ndi_name[0] == '\0') {
        fprintf(stderr, "ndi stand-in: a sender needs a source name\n");
        return NULL;
    }
    NDIlib_send_instance_t sender = calloc(1, sizeof *sender);
    if (sender == NULL || (sender->name = strdup(p_create_settings->p_ndi_name)) == NULL) {
        free(sender);
        return NULL;
    }
    sender->last_line = now_seconds();
    fprintf(stderr, "ndi stand-in \"%s\": sender open\n", sender->name);
    return sender;
}

void NDIlib_send_destroy(NDIlib_send_instance_t p_instance)
{
    if (p_instance == NULL) return;
    if (p_instance->video > 0 || p_instance->audio > 0 || p_instance->refused > 0) print_line(p_instance);
    fprintf(stderr, "ndi stand-in \"%s\": sender closed after %ld video frames, %ld audio blocks\n",
            p_instance->name, p_instance->video_total, p_instance->audio_total);
    free(p_instance->name);
    free(p_instance);
}

void NDIlib_send_send_video_v2(NDIlib_send_instance_t p_instance, const NDIlib_video_frame_v2_t *p_video_data)
{
    if (p_instance == NULL || p_video_data == NULL) return;
    const char *fault = video_fault(p_video_data);
    if (fault != NULL) {
        refuse(p_instance, fault);
        return;
    }
    p_instance->last_video = *p_video_data;
    p_instance->last_video.p_data = NULL;
    p_instance->video++;
    p_instance->video_total++;
    tick(p_instance);
}

void NDIlib_send_send_audio_v2(NDIlib_send_instance_t p_instance, const NDIlib_audio_frame_v2_t *p_audio_data)
{
    if (p_instance == NULL || p_audio_data == NULL) return;
    const char *fault = audio_fault(p_audio_data);
    if (fault != NULL) {
        refuse(p_instance, fault);
        return;
    }
    p_instance->last_audio = *p_audio_data;
    p_instance->last_audio.p_data = NULL;
    p_instance->audio++;
    p_instance->audio_total++;
    tick(p_instance);
}

int NDIlib_send_get_no_connections(NDIlib_send_instance_t p_instance, uint32_t timeout_in_ms)
{
    (void)p_instance;
    (void)timeout_in_ms;
    return 0;
}

bool NDIlib_send_get_tally(NDIlib_send_instance_t p_instance, NDIlib_tally_t *p_tally, uint32_t timeout_in_ms)
{
    (void)p_instance;
    (void)timeout_in_ms;
    if (p_tally != NULL) {
        p_tally->on_program = false;
        p_tally->on_preview = false;
    }
    return false;
}
