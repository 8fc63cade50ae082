/*
 * Stand-in for the NDI Advanced SDK library (libndi_advanced.so), written for this project from
 * what src/main/cpp/ndi_hx.c calls (see ndi_advanced.h). No network: each sender checks the
 * compressed frames it is given (Annex-B start, key frames holding an IDR slice and parameter
 * sets), counts them and prints one line a second to stderr, e.g.
 *   ndi advanced stand-in "CymeNo Camera": video 30 frames, 1 key (total 90, 2 key) h264 1280x720 30/1, 181234 bytes, key frame extra 27 bytes, before key frame 0, audio 47 blocks (total 141) 48000 Hz 1 ch 1024 samples, refused 0, key frame wanted no, receivers 0
 * plus one line when it opens and one when it closes.
 */
#define _POSIX_C_SOURCE 200809L

#include "ndi_advanced.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct ndi_adv_sender {
    char *name;
    char *config;
    /* Counts since the last line, and since the sender opened. */
    long video, video_total, keys, keys_total, audio, audio_total, refused, before_key;
    long bytes;
    /* The newest accepted frame and block. */
    ndi_adv_video_frame last_video;
    ndi_adv_audio_frame last_audio;
    /* Set once a key frame of key_format has arrived; a frame of another format clears it. */
    int have_key;
    ndi_adv_video_format key_format;
    /* Bytes of parameter sets that came as extra data with the newest key frame. */
    size_t key_extra;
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

static int same_format(const ndi_adv_video_format *a, const ndi_adv_video_format *b)
{
    return a->codec == b->codec && a->width == b->width && a->height == b->height &&
           (long long)a->frame_rate_n * b->frame_rate_d == (long long)b->frame_rate_n * a->frame_rate_d;
}

static void print_line(ndi_adv_sender *sender)
{
    const ndi_adv_video_format *f = &sender->last_video.format;
    fprintf(stderr,
            "ndi advanced stand-in \"%s\": video %ld frames, %ld key (total %ld, %ld key) %s %dx%d %d/%d, "
            "%ld bytes, key frame extra %zu bytes, before key frame %ld, "
            "audio %ld blocks (total %ld) %d Hz %d ch %d samples, refused %ld, "
            "key frame wanted %s, receivers 0\n",
            sender->name, sender->video, sender->keys, sender->video_total, sender->keys_total,
            f->codec == NDI_ADV_HEVC ? "hevc" : "h264", f->width, f->height,
            f->frame_rate_n, f->frame_rate_d, sender->bytes, sender->key_extra,
            sender->before_key, sender->audio, sender->audio_total,
            sender->last_audio.sample_rate, sender->last_audio.channels,
            sender->last_audio.samples, sender->refused, sender->have_key ? "no" : "yes");
    sender->video = 0;
    sender->keys = 0;
    sender->audio = 0;
    sender->refused = 0;
    sender->before_key = 0;
    sender->bytes = 0;
    sender->last_line = now_seconds();
}

/** Prints the line once a second has passed since the last one. */
static void tick(ndi_adv_sender *sender)
{
    if (now_seconds() - sender->last_line >= 1.0) print_line(sender);
}

static int refuse(ndi_adv_sender *sender, const char *what)
{
    set_error("%s", what);
    sender->refused++;
    tick(sender);
    return -1;
}

/** True when text is one JSON object with balanced brackets outside its strings. */
static int json_object(const char *text)
{
    char open[64];
    int depth = 0, in_string = 0, closed = 0;
    const char *p = text;
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    if (*p != '{') return 0;
    for (; *p != '\0'; p++) {
        char c = *p;
        if (closed) {
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return 0;
        } else if (in_string) {
            if (c == '\\' && p[1] != '\0') p++;
            else if (c == '"') in_string = 0;
        } else if (c == '"') {
            in_string = 1;
        } else if (c == '{' || c == '[') {
            if (depth == (int)sizeof open) return 0;
            open[depth++] = c;
        } else if (c == '}' || c == ']') {
            if (depth == 0 || open[depth - 1] != (c == '}' ? '{' : '[')) return 0;
            if (--depth == 0) closed = 1;
        }
    }
    return closed;
}

/** Length of the Annex-B start code at p (3 or 4), 0 when none starts there. */
static size_t start_code(const uint8_t *p, size_t left)
{
    if (left >= 3 && p[0] == 0 && p[1] == 0 && p[2] == 1) return 3;
    if (left >= 4 && p[0] == 0 && p[1] == 0 && p[2] == 0 && p[3] == 1) return 4;
    return 0;
}

/**
 * Scans the NAL units of an Annex-B stream: sets *params when one is a parameter set
 * (H.264 SPS/PPS, HEVC VPS/SPS/PPS) and *idr when one is a random-access slice (H.264 IDR,
 * HEVC IRAP).
 */
static void scan_nals(const uint8_t *data, size_t size, ndi_adv_codec codec, int *params, int *idr)
{
    for (size_t i = 0; i < size;) {
        size_t code = start_code(data + i, size - i);
        if (code == 0) {
            i++;
            continue;
        }
        i += code;
        if (i >= size) break;
        int type = codec == NDI_ADV_HEVC ? (data[i] >> 1) & 0x3f : data[i] & 0x1f;
        if (codec == NDI_ADV_HEVC) {
            if (type >= 32 && type <= 34) *params = 1;
            if (type >= 16 && type <= 21) *idr = 1;
        } else {
            if (type == 7 || type == 8) *params = 1;
            if (type == 5) *idr = 1;
        }
    }
}

int ndi_adv_initialize(void)
{
    initialized = 1;
    return 1;
}

ndi_adv_sender *ndi_adv_send_create(const char *name, const char *config)
{
    if (!initialized) {
        set_error("ndi_adv_initialize has not been called");
        return NULL;
    }
    if (name == NULL || name[0] == '\0') {
        set_error("a sender needs a source name");
        return NULL;
    }
    if (config != NULL && !json_object(config)) {
        set_error("sender config is not a JSON object");
        return NULL;
    }
    ndi_adv_sender *sender = calloc(1, sizeof *sender);
    if (sender == NULL || (sender->name = strdup(name)) == NULL ||
        (config != NULL && (sender->config = strdup(config)) == NULL)) {
        if (sender != NULL) free(sender->name);
        free(sender);
        set_error("out of memory");
        return NULL;
    }
    sender->last_line = now_seconds();
    if (config != NULL) {
        fprintf(stderr, "ndi advanced stand-in \"%s\": sender open, config %zu bytes\n",
                sender->name, strlen(config));
    } else {
        fprintf(stderr, "ndi advanced stand-in \"%s\": sender open, default config\n", sender->name);
    }
    return sender;
}

void ndi_adv_send_destroy(ndi_adv_sender *sender)
{
    if (sender == NULL) return;
    if (sender->video > 0 || sender->audio > 0 || sender->refused > 0) print_line(sender);
    fprintf(stderr,
            "ndi advanced stand-in \"%s\": sender closed after %ld video frames (%ld key), "
            "%ld audio blocks\n",
            sender->name, sender->video_total, sender->keys_total, sender->audio_total);
    free(sender->config);
    free(sender->name);
    free(sender);
}

int ndi_adv_send_video(ndi_adv_sender *sender, const ndi_adv_video_frame *frame)
{
    if (sender == NULL || frame == NULL) {
        set_error("no sender or no frame");
        return -1;
    }
    const ndi_adv_video_format *f = &frame->format;
    if (f->codec != NDI_ADV_H264 && f->codec != NDI_ADV_HEVC) return refuse(sender, "codec is neither H.264 nor HEVC");
    if (f->width <= 0 || f->height <= 0) return refuse(sender, "video size is not positive");
    if (f->frame_rate_n <= 0 || f->frame_rate_d <= 0) return refuse(sender, "frame rate is not positive");
    if (frame->data == NULL || start_code(frame->data, frame->size) == 0) {
        return refuse(sender, "frame does not start with an Annex-B start code");
    }
    if (frame->extra_size > 0 && (frame->extra == NULL || start_code(frame->extra, frame->extra_size) == 0)) {
        return refuse(sender, "extra data does not start with an Annex-B start code");
    }
    if (frame->keyframe) {
        int params = 0, idr = 0, extra_params = 0, extra_idr = 0;
        scan_nals(frame->data, frame->size, f->codec, &params, &idr);
        if (frame->extra_size > 0) scan_nals(frame->extra, frame->extra_size, f->codec, &extra_params, &extra_idr);
        if (!idr) return refuse(sender, "key frame holds no IDR slice");
        if (!params && !extra_params) return refuse(sender, "key frame comes without parameter sets");
        sender->have_key = 1;
        sender->key_format = *f;
        sender->key_extra = frame->extra_size;
        sender->keys++;
        sender->keys_total++;
    } else if (!sender->have_key || !same_format(&sender->key_format, f)) {
        /* A receiver cannot decode it without a key frame of this format first. */
        sender->have_key = 0;
        sender->before_key++;
    }
    sender->last_video = *frame;
    sender->last_video.data = NULL;
    sender->last_video.extra = NULL;
    sender->video++;
    sender->video_total++;
    sender->bytes += (long)frame->size;
    tick(sender);
    return 0;
}

int ndi_adv_send_audio(ndi_adv_sender *sender, const ndi_adv_audio_frame *frame)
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

int ndi_adv_send_keyframe_required(ndi_adv_sender *sender, const ndi_adv_video_format *format)
{
    if (sender == NULL || format == NULL) return 0;
    return !sender->have_key || !same_format(&sender->key_format, format);
}

int ndi_adv_send_connections(ndi_adv_sender *sender)
{
    (void)sender;
    return 0;
}

void ndi_adv_send_tally(ndi_adv_sender *sender, int *program, int *preview)
{
    (void)sender;
    if (program != NULL) *program = 0;
    if (preview != NULL) *preview = 0;
}

const char *ndi_adv_last_error(void)
{
    return error_text;
}
