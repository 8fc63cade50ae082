/*
 * JNI side of ru.cymeno.camera.ndi.NativeNdiHx (library ndi_hx): compressed (HX) senders of the
 * NDI Advanced SDK through its C API (Processing.NDI.Advanced.h), linked with its library
 * ndi_advanced, when built with NDI_ADVANCED_SDK defined (here against the stand-in of stubs/ndi).
 * Built without it, nativeCompiled is false and no sender opens. NativeNdiHx is a Kotlin object,
 * so its external functions are instance methods and each receives the object as thiz.
 *
 * A sender handle points to an hx_sender that holds the SDK's sender instance; NativeNdiHx never
 * passes 0. Sends return 0, or a negative value: -1 for a frame not handed to the SDK (the reason
 * in nativeLastError), -2 for an array shorter than the sizes given.
 */
#include <jni.h>

#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#ifdef NDI_ADVANCED_SDK
#include <Processing.NDI.Advanced.h>
#endif

/** The error of every call that needs the Advanced SDK, in a build without it. */
#define NO_SDK "NDI Advanced SDK is not in this build."

static pthread_mutex_t error_lock = PTHREAD_MUTEX_INITIALIZER;
static char error_text[256];

static void set_error(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    pthread_mutex_lock(&error_lock);
    vsnprintf(error_text, sizeof error_text, format, args);
    pthread_mutex_unlock(&error_lock);
    va_end(args);
}

/** Codec, size and rate of a compressed stream, as NativeNdiHx gives them. */
typedef struct {
    jboolean hevc;
    jint width, height, fps_n, fps_d;
} hx_format;

/**
 * A sender and what it has sent: the Advanced SDK's documentation gives no call, with its
 * parameters, that tells whether a key frame is wanted, so the bridge wants one until a key frame
 * of the current format has gone out.
 */
typedef struct {
#ifdef NDI_ADVANCED_SDK
    NDIlib_send_instance_t instance;
#endif
    /* Set once a key frame of key_format has gone out; a frame of another format clears it. */
    int keyed;
    hx_format key_format;
} hx_sender;

static hx_sender *sender_of(jlong handle)
{
    return (hx_sender *)(intptr_t)handle;
}

static int same_format(const hx_format *a, const hx_format *b)
{
    return a->hevc == b->hevc && a->width == b->width && a->height == b->height &&
           (int64_t)a->fps_n * b->fps_d == (int64_t)b->fps_n * a->fps_d;
}

/**
 * Initializes the SDK and opens a sender with the name and the vendor JSON (NULL when config
 * is null, which leaves the SDK at its defaults); NULL with the reason in error_text on failure.
 */
static hx_sender *open_sender(JNIEnv *env, jstring name, jstring config)
{
#ifdef NDI_ADVANCED_SDK
    if (name == NULL) {
        set_error("sender name is null");
        return NULL;
    }
    /* The SDK gives one reason for false: a processor that it does not support. */
    if (!NDIlib_initialize()) {
        set_error("NDI Advanced initialize failed: this processor is not supported");
        return NULL;
    }
    const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (name_chars == NULL) {
        set_error("sender name could not be read");
        return NULL;
    }
    const char *config_chars = config != NULL ? (*env)->GetStringUTFChars(env, config, NULL) : NULL;
    if (config != NULL && config_chars == NULL) {
        (*env)->ReleaseStringUTFChars(env, name, name_chars);
        set_error("vendor config could not be read");
        return NULL;
    }
    NDIlib_send_create_t settings = { .p_ndi_name = name_chars };
    NDIlib_send_instance_t instance = NDIlib_send_create_v2(&settings, config_chars);
    if (config_chars != NULL) (*env)->ReleaseStringUTFChars(env, config, config_chars);
    (*env)->ReleaseStringUTFChars(env, name, name_chars);
    if (instance == NULL) {
        set_error("NDI HX sender not created");
        return NULL;
    }
    hx_sender *sender = calloc(1, sizeof *sender);
    if (sender == NULL) {
        NDIlib_send_destroy(instance);
        set_error("out of memory");
        return NULL;
    }
    sender->instance = instance;
    return sender;
#else
    (void)env;
    (void)name;
    (void)config;
    set_error(NO_SDK);
    return NULL;
#endif
}

static void close_sender(hx_sender *sender)
{
#ifdef NDI_ADVANCED_SDK
    NDIlib_send_destroy(sender->instance);
#endif
    free(sender);
}

/** True when built against the Advanced SDK, so that HX works whenever ndi_advanced loads. */
JNIEXPORT jboolean JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativeCompiled(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
#ifdef NDI_ADVANCED_SDK
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jstring JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativeLastError(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    char copy[sizeof error_text];
    pthread_mutex_lock(&error_lock);
    snprintf(copy, sizeof copy, "%s", error_text);
    pthread_mutex_unlock(&error_lock);
    return (*env)->NewStringUTF(env, copy);
}

/** Opens and closes a sender with these settings: "ok", or "open-failed: " and the reason. */
JNIEXPORT jstring JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativeProbe(JNIEnv *env, jobject thiz, jstring name, jstring vendorConfig)
{
    (void)thiz;
    hx_sender *sender = open_sender(env, name, vendorConfig);
    if (sender == NULL) {
        char text[sizeof error_text + 16];
        pthread_mutex_lock(&error_lock);
        snprintf(text, sizeof text, "open-failed: %s", error_text);
        pthread_mutex_unlock(&error_lock);
        return (*env)->NewStringUTF(env, text);
    }
    close_sender(sender);
    return (*env)->NewStringUTF(env, "ok");
}

JNIEXPORT jlong JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativeOpen(JNIEnv *env, jobject thiz, jstring name, jstring vendorConfig)
{
    (void)thiz;
    return (jlong)(intptr_t)open_sender(env, name, vendorConfig);
}

JNIEXPORT void JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativeClose(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env;
    (void)thiz;
    close_sender(sender_of(handle));
}

/**
 * Sends one access unit as the Advanced SDK documents it: an NDIlib_compressed_packet_t with the
 * frame and then the extra data (the parameter sets, on key frames) behind it, all in one block.
 */
JNIEXPORT jint JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativeSendCompressed(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray data, jbyteArray extra,
    jint width, jint height, jint fpsN, jint fpsD, jboolean hevc, jboolean keyframe, jlong ptsUs)
{
    (void)thiz;
    if (handle == 0 || data == NULL || extra == NULL) {
        set_error("no sender, frame or extra data");
        return -1;
    }
#ifdef NDI_ADVANCED_SDK
    hx_sender *sender = sender_of(handle);
    jsize size = (*env)->GetArrayLength(env, data);
    jsize extra_size = (*env)->GetArrayLength(env, extra);
    size_t total = sizeof(NDIlib_compressed_packet_t) + (size_t)size + (size_t)extra_size;
    NDIlib_compressed_packet_t *packet = malloc(total);
    if (packet == NULL) {
        set_error("no memory for a packet of %zu bytes", total);
        return -1;
    }
    uint8_t *packet_data = (uint8_t *)(packet + 1);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)packet_data);
    (*env)->GetByteArrayRegion(env, extra, 0, extra_size, (jbyte *)(packet_data + size));
    /* Time stamps in the 100 ns units that the SDK recommends; MediaCodec gives presentation
     * times alone, so dts repeats pts. */
    packet->version = NDIlib_compressed_packet_version_0;
    packet->fourCC = hevc == JNI_TRUE ? NDIlib_FourCC_type_HEVC : NDIlib_FourCC_type_H264;
    packet->pts = ptsUs * 10;
    packet->dts = ptsUs * 10;
    packet->reserved = 0;
    packet->flags = keyframe == JNI_TRUE ? NDIlib_compressed_packet_flags_keyframe : NDIlib_compressed_packet_flags_none;
    packet->data_size = (uint32_t)size;
    packet->extra_data_size = (uint32_t)extra_size;
    NDIlib_video_frame_v2_t frame = {
        .xres = width,
        .yres = height,
        .FourCC = (NDIlib_FourCC_video_type_e)(hevc == JNI_TRUE ? NDIlib_FourCC_video_type_ex_HEVC_highest_bandwidth
                                                                : NDIlib_FourCC_video_type_ex_H264_highest_bandwidth),
        .frame_rate_N = fpsN,
        .frame_rate_D = fpsD,
        .frame_format_type = NDIlib_frame_format_type_progressive,
        .timecode = NDIlib_send_timecode_synthesize,
        .p_data = (uint8_t *)packet,
        .data_size_in_bytes = (int)total,
    };
    NDIlib_send_send_video_v2(sender->instance, &frame);
    free(packet);
    hx_format format = { hevc, width, height, fpsN, fpsD };
    if (keyframe == JNI_TRUE) {
        sender->keyed = 1;
        sender->key_format = format;
    } else if (!same_format(&sender->key_format, &format)) {
        sender->keyed = 0;
    }
    return 0;
#else
    (void)env;
    (void)width;
    (void)height;
    (void)fpsN;
    (void)fpsD;
    (void)hevc;
    (void)keyframe;
    (void)ptsUs;
    set_error(NO_SDK);
    return -1;
#endif
}

JNIEXPORT jint JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativeSendAudio(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray data,
    jint sampleRate, jint channels, jint samples, jint channelStride)
{
    (void)thiz;
    if (handle == 0 || data == NULL) {
        set_error("no sender or no audio data");
        return -1;
    }
    jsize length = (*env)->GetArrayLength(env, data);
    if (channels <= 0 || samples <= 0 || channelStride < 0 ||
        (int64_t)(channels - 1) * channelStride + (int64_t)samples * 4 > length) {
        set_error("audio array holds %d bytes, not %d channels of %d samples %d bytes apart",
                  (int)length, (int)channels, (int)samples, (int)channelStride);
        return -2;
    }
#ifdef NDI_ADVANCED_SDK
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (bytes == NULL) {
        set_error("audio array could not be read");
        return -1;
    }
    NDIlib_audio_frame_v2_t frame = {
        .sample_rate = sampleRate,
        .no_channels = channels,
        .no_samples = samples,
        .timecode = NDIlib_send_timecode_synthesize,
        .p_data = (float *)(void *)bytes,
        .channel_stride_in_bytes = channelStride,
    };
    NDIlib_send_send_audio_v2(sender_of(handle)->instance, &frame);
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
    return 0;
#else
    (void)sampleRate;
    set_error(NO_SDK);
    return -1;
#endif
}

/** [connections, program tally (0/1), preview tally (0/1)], as they stand: no call waits. */
JNIEXPORT jintArray JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativePoll(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
#ifdef NDI_ADVANCED_SDK
    NDIlib_send_instance_t instance = sender_of(handle)->instance;
    NDIlib_tally_t tally = { .on_program = false, .on_preview = false };
    NDIlib_send_get_tally(instance, &tally, 0);
    jint state[3] = { NDIlib_send_get_no_connections(instance, 0), tally.on_program, tally.on_preview };
#else
    (void)handle;
    jint state[3] = { 0, 0, 0 };
#endif
    jintArray result = (*env)->NewIntArray(env, 3);
    if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 3, state);
    return result;
}

/** The frame rate goes as fps/1, as NativeNdiHx sends it. */
JNIEXPORT jboolean JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativeKeyframeRequired(
    JNIEnv *env, jobject thiz, jlong handle, jint width, jint height, jint fps, jboolean hevc)
{
    (void)env;
    (void)thiz;
    hx_sender *sender = sender_of(handle);
    hx_format format = { hevc, width, height, fps, 1 };
    return !sender->keyed || !same_format(&sender->key_format, &format) ? JNI_TRUE : JNI_FALSE;
}
