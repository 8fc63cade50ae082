/*
 * Stand-in for the NDI Advanced SDK library (libndi_advanced.so), written for this project from
 * the Advanced SDK's documentation and from what src/main/cpp/ndi_hx.c calls (see
 * Processing.NDI.Advanced.h). No network: each sender checks the compressed frames it is given
 * (a version_0 packet header whose sizes add up, Annex-B data, key frames holding an IDR slice
 * with the parameter sets as extra data), refuses malformed ones, counts them, reports no
 * receivers and no tally, and prints one line a second to stderr, e.g.
 *   ndi advanced stand-in "CymeNo Camera": video 30 frames, 1 key (total 90, 2 key) h264 1280x720 30/1, 181234 bytes, key frame extra 27 bytes, before key frame 0, audio 47 blocks (total 141) 48000 Hz 1 ch 1024 samples, refused 0, key frame wanted no, receivers 0
 * with the reason of the newest refusal after a count of refusals above 0, plus one line when it
 * opens and one when it closes.
 */
#define _POSIX_C_SOURCE 200809L

#include "Processing.NDI.Advanced.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/** Codec, size and rate of a compressed stream. */
typedef struct {
    uint32_t codec;
    int xres, yres, frame_rate_n, frame_rate_d;
} stream_format;

struct ndi_stand_in_sender {
    char *name;
    /* Counts since the last line, and since the sender opened. */
    long video, video_total, keys, keys_total, audio, audio_total, refused, before_key;
    long bytes;
    /* Why the newest frame or block was refused. */
    const char *why;
    /* The newest accepted frame's format, and the newest accepted block. */
    stream_format last_format;
    NDIlib_audio_frame_v2_t last_audio;
    /* Set once a key frame of key_format has arrived; a frame of another format clears it. */
    int have_key;
    stream_format key_format;
    /* Bytes of parameter sets that came as extra data with the newest key frame. */
    uint32_t key_extra;
    double last_line;
};

static double now_seconds(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (double)ts.tv_sec + ts.tv_nsec / 1e9;
}

static int same_format(const stream_format *a, const stream_format *b)
{
    return a->codec == b->codec && a->xres == b->xres && a->yres == b->yres &&
           (long long)a->frame_rate_n * b->frame_rate_d == (long long)b->frame_rate_n * a->frame_rate_d;
}

static void print_line(NDIlib_send_instance_t sender)
{
    const stream_format *f = &sender->last_format;
    fprintf(stderr,
            "ndi advanced stand-in \"%s\": video %ld frames, %ld key (total %ld, %ld key) %s %dx%d %d/%d, "
            "%ld bytes, key frame extra %u bytes, before key frame %ld, "
            "audio %ld blocks (total %ld) %d Hz %d ch %d samples, refused %ld%s%s, "
            "key frame wanted %s, receivers 0\n",
            sender->name, sender->video, sender->keys, sender->video_total, sender->keys_total,
            f->codec == NDIlib_FourCC_type_HEVC ? "hevc" : "h264", f->xres, f->yres,
            f->frame_rate_n, f->frame_rate_d, sender->bytes, (unsigned)sender->key_extra,
            sender->before_key, sender->audio, sender->audio_total,
            sender->last_audio.sample_rate, sender->last_audio.no_channels,
            sender->last_audio.no_samples, sender->refused,
            sender->refused > 0 ? ": " : "", sender->refused > 0 ? sender->why : "",
            sender->have_key ? "no" : "yes");
    sender->video = 0;
    sender->keys = 0;
    sender->audio = 0;
    sender->refused = 0;
    sender->before_key = 0;
    sender->bytes = 0;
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
static void scan_nals(const uint8_t *data, size_t size, uint32_t codec, int *params, int *idr)
{
    for (size_t i = 0; i < size;) {
        size_t code = start_code(data + i, size - i);
        if (code == 0) {
            i++;
            continue;
        }
        i += code;
        if (i >= size) break;
        int type = codec == NDIlib_FourCC_type_HEVC ? (data[i] >> 1) & 0x3f : data[i] & 0x1f;
        if (codec == NDIlib_FourCC_type_HEVC) {
            if (type >= 32 && type <= 34) *params = 1;
            if (type >= 16 && type <= 21) *idr = 1;
        } else {
            if (type == 7 || type == 8) *params = 1;
            if (type == 5) *idr = 1;
        }
    }
}

/** The packet codec that a full-bandwidth compressed video FourCC carries, 0 for other FourCCs. */
static uint32_t codec_of(uint32_t fourcc)
{
    if (fourcc == NDIlib_FourCC_video_type_ex_H264_highest_bandwidth) return NDIlib_FourCC_type_H264;
    if (fourcc == NDIlib_FourCC_video_type_ex_HEVC_highest_bandwidth) return NDIlib_FourCC_type_HEVC;
    return 0;
}

/** Why a compressed video frame is malformed, NULL when it is not. */
static const char *video_fault(const NDIlib_video_frame_v2_t *frame)
{
    uint32_t codec = codec_of((uint32_t)frame->FourCC);
    if (codec == 0) return "video FourCC is not H.264 or HEVC at the highest bandwidth";
    if (frame->xres <= 0 || frame->yres <= 0) return "video size is not positive";
    if (frame->frame_rate_N <= 0 || frame->frame_rate_D <= 0) return "frame rate is not positive";
    if (frame->frame_format_type != NDIlib_frame_format_type_progressive) return "video frame is not progressive";
    if (frame->p_data == NULL || frame->data_size_in_bytes < (int)sizeof(NDIlib_compressed_packet_t)) {
        return "video data is shorter than a compressed packet header";
    }
    const NDIlib_compressed_packet_t *packet = (const NDIlib_compressed_packet_t *)(const void *)frame->p_data;
    if (packet->version != NDIlib_compressed_packet_version_0) return "compressed packet version is not version_0";
    if (packet->fourCC != codec) return "compressed packet FourCC is not the video FourCC's codec";
    if ((long long)sizeof *packet + packet->data_size + packet->extra_data_size != frame->data_size_in_bytes) {
        return "packet header, data and extra data do not add up to data_size_in_bytes";
    }
    const uint8_t *data = (const uint8_t *)(packet + 1);
    const uint8_t *extra = data + packet->data_size;
    if (start_code(data, packet->data_size) == 0) return "frame does not start with an Annex-B start code";
    if (packet->extra_data_size > 0 && start_code(extra, packet->extra_data_size) == 0) {
        return "extra data does not start with an Annex-B start code";
    }
    if (packet->flags & NDIlib_compressed_packet_flags_keyframe) {
        int params = 0, idr = 0, extra_params = 0, extra_idr = 0;
        scan_nals(data, packet->data_size, codec, &params, &idr);
        scan_nals(extra, packet->extra_data_size, codec, &extra_params, &extra_idr);
        if (!idr) return "key frame holds no IDR slice";
        if (!extra_params) return "key frame comes without parameter sets as extra data";
    }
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

NDIlib_send_instance_t NDIlib_send_create_v2(const NDIlib_send_create_t *p_create_settings, const char *p_config_data)
{
    if (p_create_settings == NULL || p_create_settings->p_ndi_name == NULL ||
        p_create_settings->p_ndi_name[0] == '\0') {
        fprintf(stderr, "ndi advanced stand-in: a sender needs a source name\n");
        return NULL;
    }
    const char *name = p_create_settings->p_ndi_name;
    if (p_config_data != NULL && !json_object(p_config_data)) {
        fprintf(stderr, "ndi advanced stand-in \"%s\": sender config is not a JSON object\n", name);
        return NULL;
    }
    NDIlib_send_instance_t sender = calloc(1, sizeof *sender);
    if (sender == NULL || (sender->name = strdup(name)) == NULL) {
        free(sender);
        return NULL;
    }
    sender->last_line = now_seconds();
    if (p_config_data != NULL) {
        fprintf(stderr, "ndi advanced stand-in \"%s\": sender open, config %zu bytes\n",
                sender->name, strlen(p_config_data));
    } else {
        fprintf(stderr, "ndi advanced stand-in \"%s\": sender open, default config\n", sender->name);
    }
    return sender;
}

void NDIlib_send_destroy(NDIlib_send_instance_t p_instance)
{
    if (p_instance == NULL) return;
    if (p_instance->video > 0 || p_instance->audio > 0 || p_instance->refused > 0) print_line(p_instance);
    fprintf(stderr,
            "ndi advanced stand-in \"%s\": sender closed after %ld video frames (%ld key), "
            "%ld audio blocks\n",
            p_instance->name, p_instance->video_total, p_instance->keys_total, p_instance->audio_total);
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
    const NDIlib_compressed_packet_t *packet = (const NDIlib_compressed_packet_t *)(const void *)p_video_data->p_data;
    stream_format format = {
        .codec = packet->fourCC,
        .xres = p_video_data->xres,
        .yres = p_video_data->yres,
        .frame_rate_n = p_video_data->frame_rate_N,
        .frame_rate_d = p_video_data->frame_rate_D,
    };
    if (packet->flags & NDIlib_compressed_packet_flags_keyframe) {
        p_instance->have_key = 1;
        p_instance->key_format = format;
        p_instance->key_extra = packet->extra_data_size;
        p_instance->keys++;
        p_instance->keys_total++;
    } else if (!p_instance->have_key || !same_format(&p_instance->key_format, &format)) {
        /* A receiver cannot decode it without a key frame of this format first. */
        p_instance->have_key = 0;
        p_instance->before_key++;
    }
    p_instance->last_format = format;
    p_instance->video++;
    p_instance->video_total++;
    p_instance->bytes += (long)packet->data_size;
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
