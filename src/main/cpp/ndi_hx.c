/*
 * JNI side of ru.cymeno.camera.ndi.NativeNdiHx (library ndi_hx): compressed (HX) senders of the
 * NDI Advanced SDK, compiled against its header (here the stand-in of stubs/ndi/ndi_advanced.h)
 * and linked with its library ndi_advanced. NativeNdiHx is a Kotlin object, so its external
 * functions are instance methods and each receives the object as thiz.
 *
 * A sender handle is the SDK's sender pointer; NativeNdiHx never passes 0. Sends return 0, or a
 * negative value: -1 for a refused frame (the reason in nativeLastError), -2 for an array
 * shorter than the sizes given.
 */
#include <jni.h>

#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>

#include "ndi_advanced.h"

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

static ndi_adv_sender *sender_of(jlong handle)
{
    return (ndi_adv_sender *)(intptr_t)handle;
}

/**
 * Initializes the SDK and opens a sender with the name and the vendor JSON (NULL when config
 * is null, which leaves the SDK at its defaults); NULL with the reason in error_text on failure.
 */
static ndi_adv_sender *open_sender(JNIEnv *env, jstring name, jstring config)
{
    if (name == NULL) {
        set_error("sender name is null");
        return NULL;
    }
    if (!ndi_adv_initialize()) {
        set_error("NDI Advanced initialize failed: %s", ndi_adv_last_error());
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
    ndi_adv_sender *sender = ndi_adv_send_create(name_chars, config_chars);
    if (config_chars != NULL) (*env)->ReleaseStringUTFChars(env, config, config_chars);
    (*env)->ReleaseStringUTFChars(env, name, name_chars);
    if (sender == NULL) set_error("NDI HX sender not created: %s", ndi_adv_last_error());
    return sender;
}

static ndi_adv_video_format format_of(jint width, jint height, jint fpsN, jint fpsD, jboolean hevc)
{
    ndi_adv_video_format format = {
        .codec = hevc == JNI_TRUE ? NDI_ADV_HEVC : NDI_ADV_H264,
        .width = width,
        .height = height,
        .frame_rate_n = fpsN,
        .frame_rate_d = fpsD,
    };
    return format;
}

/** Built against the Advanced SDK header, so HX works whenever ndi_advanced loads. */
JNIEXPORT jboolean JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativeCompiled(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    return JNI_TRUE;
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
    ndi_adv_sender *sender = open_sender(env, name, vendorConfig);
    if (sender == NULL) {
        char text[sizeof error_text + 16];
        pthread_mutex_lock(&error_lock);
        snprintf(text, sizeof text, "open-failed: %s", error_text);
        pthread_mutex_unlock(&error_lock);
        return (*env)->NewStringUTF(env, text);
    }
    ndi_adv_send_destroy(sender);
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
    ndi_adv_send_destroy(sender_of(handle));
}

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
    jsize size = (*env)->GetArrayLength(env, data);
    jsize extra_size = (*env)->GetArrayLength(env, extra);
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (bytes == NULL) {
        set_error("frame array could not be read");
        return -1;
    }
    jbyte *extra_bytes = (*env)->GetPrimitiveArrayCritical(env, extra, NULL);
    if (extra_bytes == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
        set_error("extra array could not be read");
        return -1;
    }
    ndi_adv_video_frame frame = {
        .format = format_of(width, height, fpsN, fpsD, hevc),
        .keyframe = keyframe == JNI_TRUE,
        .pts_us = ptsUs,
        .data = (const uint8_t *)bytes,
        .size = (size_t)size,
        .extra = (const uint8_t *)extra_bytes,
        .extra_size = (size_t)extra_size,
    };
    int result = ndi_adv_send_video(sender_of(handle), &frame);
    (*env)->ReleasePrimitiveArrayCritical(env, extra, extra_bytes, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
    if (result < 0) set_error("compressed frame refused: %s", ndi_adv_last_error());
    return result < 0 ? -1 : 0;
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
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (bytes == NULL) {
        set_error("audio array could not be read");
        return -1;
    }
    ndi_adv_audio_frame frame = {
        .sample_rate = sampleRate,
        .channels = channels,
        .samples = samples,
        .data = (const float *)(const void *)bytes,
        .channel_stride = channelStride,
    };
    int result = ndi_adv_send_audio(sender_of(handle), &frame);
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
    if (result < 0) set_error("audio block refused: %s", ndi_adv_last_error());
    return result < 0 ? -1 : 0;
}

/** [connections, program tally (0/1), preview tally (0/1)] */
JNIEXPORT jintArray JNICALL
Java_ru_cymeno_camera_ndi_NativeNdiHx_nativePoll(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
    ndi_adv_sender *sender = sender_of(handle);
    int program = 0, preview = 0;
    ndi_adv_send_tally(sender, &program, &preview);
    jint state[3] = { ndi_adv_send_connections(sender), program != 0, preview != 0 };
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
    ndi_adv_video_format format = format_of(width, height, fps, 1, hevc);
    return ndi_adv_send_keyframe_required(sender_of(handle), &format) ? JNI_TRUE : JNI_FALSE;
}
