/*
 * Stand-in for the NDI SDK library (libndi.so), written for this project from what
 * src/main/cpp/ndi_bridge.c calls (see ndi_sdk.h). No network: each sender checks and counts the
 * frames it is given and prints one line a second to stderr, e.g.
 *   ndi stand-in "CymeNo Camera": video 30 frames (total 90) UYVY 1280x720 stride 2560 30/1, audio 47 blocks (total 141) 48000 Hz 1 ch 1024 samples, refused 0, receivers 0
 * plus one line when it opens and one when it closes.
 */
#define _POSIX_C_SOURCE 200809L

#include "ndi_sdk.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct ndi_sender {
    char *name;
    /* Counts since the last line, and since the sender opened. */
    long video, video_total, audio, audio_total, refused;
    /* The newest accepted frame and block. */
    ndi_video_frame last_video;
    ndi_audio_frame last_audio;
    double last_line;
};

static pthread_mutex_t error_lock = PTHREAD_MUTEX_INITIALIZER;
static char error_text[256];
static int initialized;

static void set_error(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    pthread_mutex_lock(&error_lock);
    vsnprintf(error_text, sizeof error_text, format, args);
    pthread_mutex_unlock(&error_lock);
    va_end(args);
}

static double now_seconds(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (double)ts.tv_sec + ts.tv_nsec / 1e9;
}

static void print_line(ndi_sender *sender)
{
    fprintf(stderr,
            "ndi stand-in \"%s\": video %ld frames (total %ld) UYVY %dx%d stride %d %d/%d, "
            "audio %ld blocks (total %ld) %d Hz %d ch %d samples, refused %ld, receivers 0\n",
            sender->name, sender->video, sender->video_total,
            sender->last_video.width, sender->last_video.height, sender->last_video.line_stride,
            sender->last_video.frame_rate_n, sender->last_video.frame_rate_d,
            sender->audio, sender->audio_total, sender->last_audio.sample_rate,
            sender->last_audio.channels, sender->last_audio.samples, sender->refused);
    sender->video = 0;
    sender->audio = 0;
    sender->refused = 0;
    sender->last_line = now_seconds();
}

/** Prints the line once a second has passed since the last one. */
static void tick(ndi_sender *sender)
{
    if (now_seconds() - sender->last_line >= 1.0) print_line(sender);
}

static int refuse(ndi_sender *sender, const char *what)
{
    set_error("%s", what);
    sender->refused++;
    tick(sender);
    return -1;
}

int ndi_initialize(void)
{
    initialized = 1;
    return 1;
}

ndi_sender *ndi_send_create(const char *name)
{
    if (!initialized) {
        set_error("ndi_initialize has not been called");
        return NULL;
    }
    if (name == NULL || name[0] == '\0') {
        set_error("a sender needs a source name");
        return NULL;
    }
    ndi_sender *sender = calloc(1, sizeof *sender);
    if (sender == NULL || (sender->name = strdup(name)) == NULL) {
        free(sender);
        set_error("out of memory");
        return NULL;
    }
    sender->last_line = now_seconds();
    fprintf(stderr, "ndi stand-in \"%s\": sender open\n", sender->name);
    return sender;
}

void ndi_send_destroy(ndi_sender *sender)
{
    if (sender == NULL) return;
    if (sender->video > 0 || sender->audio > 0 || sender->refused > 0) print_line(sender);
    fprintf(stderr, "ndi stand-in \"%s\": sender closed after %ld video frames, %ld audio blocks\n",
            sender->name, sender->video_total, sender->audio_total);
    free(sender->name);
    free(sender);
}

int ndi_send_video(ndi_sender *sender, const ndi_video_frame *frame)
{
    if (sender == NULL || frame == NULL) {
        set_error("no sender or no frame");
        return -1;
    }
    if (frame->format != NDI_PIXEL_UYVY) return refuse(sender, "video format is not UYVY");
    if (frame->width <= 0 || frame->height <= 0 || (frame->width & 1) != 0) {
        return refuse(sender, "video size is not a positive even width by a positive height");
    }
    if (frame->line_stride < frame->width * 2) return refuse(sender, "line stride is under width * 2");
    if (frame->frame_rate_n <= 0 || frame->frame_rate_d <= 0) return refuse(sender, "frame rate is not positive");
    if (frame->data == NULL) return refuse(sender, "video frame has no data");
    sender->last_video = *frame;
    sender->last_video.data = NULL;
    sender->video++;
    sender->video_total++;
    tick(sender);
    return 0;
}

int ndi_send_audio(ndi_sender *sender, const ndi_audio_frame *frame)
{
    if (sender == NULL || frame == NULL) {
        set_error("no sender or no audio");
        return -1;
    }
    if (frame->sample_rate <= 0 || frame->channels <= 0 || frame->samples <= 0) {
        return refuse(sender, "audio rate, channels or samples not positive");
    }
    if (frame->channel_stride < frame->samples * (int)sizeof(float)) {
        return refuse(sender, "channel stride is under samples * 4");
    }
    if (frame->data == NULL) return refuse(sender, "audio block has no data");
    sender->last_audio = *frame;
    sender->last_audio.data = NULL;
    sender->audio++;
    sender->audio_total++;
    tick(sender);
    return 0;
}

int ndi_send_connections(ndi_sender *sender)
{
    (void)sender;
    return 0;
}

void ndi_send_tally(ndi_sender *sender, int *program, int *preview)
{
    (void)sender;
    if (program != NULL) *program = 0;
    if (preview != NULL) *preview = 0;
}

const char *ndi_last_error(void)
{
    return error_text;
}
