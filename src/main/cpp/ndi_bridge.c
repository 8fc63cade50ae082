/*
 * JNI side of ru.cymeno.camera.ndi.NativeNdi (library ndi_bridge, beside native_yuv.c): the NDI
 * SDK's senders, compiled against the SDK header (here the stand-in of stubs/ndi/ndi_sdk.h) and
 * linked with its library. NativeNdi is a Kotlin object, so its external functions are instance
 * methods and each receives the object as thiz.
 *
 * A sender handle is the SDK's sender pointer; NativeNdi never passes 0. Sends return 0, or a
 * negative value: -1 for a refused frame (the reason in nativeLastError), -2 for an array
 * shorter than the sizes given.
 */
#include <jni.h>

#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>

#include "ndi_sdk.h"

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

static ndi_sender *sender_of(jlong handle)
{
    return (ndi_sender *)(intptr_t)handle;
}

/** Built against the SDK header, so sending works whenever the library loads. */
JNIEXPORT jboolean JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeSdkCompiledIn(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeLastError(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    char copy[sizeof error_text];
    pthread_mutex_lock(&error_lock);
    snprintf(copy, sizeof copy, "%s", error_text);
    pthread_mutex_unlock(&error_lock);
    return (*env)->NewStringUTF(env, copy);
}

JNIEXPORT jint JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeInitialize(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
    if (ndi_initialize()) return 0;
    set_error("NDI initialize failed: %s", ndi_last_error());
    return 1;
}

JNIEXPORT jlong JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeCreateSender(JNIEnv *env, jobject thiz, jstring name)
{
    (void)thiz;
    if (name == NULL) {
        set_error("sender name is null");
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (chars == NULL) {
        set_error("sender name could not be read");
        return 0;
    }
    ndi_sender *sender = ndi_send_create(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    if (sender == NULL) {
        set_error("NDI sender not created: %s", ndi_last_error());
        return 0;
    }
    return (jlong)(intptr_t)sender;
}

JNIEXPORT void JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeDestroySender(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env;
    (void)thiz;
    ndi_send_destroy(sender_of(handle));
}

JNIEXPORT jint JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeSendVideoUyvy(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray data,
    jint width, jint height, jint stride, jint frameRateN, jint frameRateD)
{
    (void)thiz;
    if (handle == 0 || data == NULL) {
        set_error("no sender or no video data");
        return -1;
    }
    jsize length = (*env)->GetArrayLength(env, data);
    if (stride <= 0 || height <= 0 || (int64_t)stride * height > length) {
        set_error("video array holds %d bytes, not %d rows of %d", (int)length, (int)height, (int)stride);
        return -2;
    }
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (bytes == NULL) {
        set_error("video array could not be read");
        return -1;
    }
    ndi_video_frame frame = {
        .width = width,
        .height = height,
        .format = NDI_PIXEL_UYVY,
        .frame_rate_n = frameRateN,
        .frame_rate_d = frameRateD,
        .data = (const uint8_t *)bytes,
        .line_stride = stride,
    };
    int result = ndi_send_video(sender_of(handle), &frame);
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
    if (result < 0) set_error("video frame refused: %s", ndi_last_error());
    return result < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeSendAudioFltp(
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
    ndi_audio_frame frame = {
        .sample_rate = sampleRate,
        .channels = channels,
        .samples = samples,
        .data = (const float *)(const void *)bytes,
        .channel_stride = channelStride,
    };
    int result = ndi_send_audio(sender_of(handle), &frame);
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
    if (result < 0) set_error("audio block refused: %s", ndi_last_error());
    return result < 0 ? -1 : 0;
}

/** [connections, program tally (0/1), preview tally (0/1)] */
JNIEXPORT jintArray JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativePoll(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
    ndi_sender *sender = sender_of(handle);
    int program = 0, preview = 0;
    ndi_send_tally(sender, &program, &preview);
    jint state[3] = { ndi_send_connections(sender), program != 0, preview != 0 };
    jintArray result = (*env)->NewIntArray(env, 3);
    if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 3, state);
    return result;
}
