/*
 * JNI side of ru.cymeno.camera.ndi.NativeNdi (library ndi_bridge, beside native_yuv.c): the NDI
 * SDK's senders through its C API (Processing.NDI.Lib.h), linked with its library ndi, when built
 * with NDI_SDK defined (here against the stand-in of stubs/ndi). Built without it, the library
 * carries no SDK: nativeSdkCompiledIn is false and every call fails with NO_SDK as the error,
 * while native_yuv.c still converts frames. NativeNdi is a Kotlin object, so its external
 * functions are instance methods and each receives the object as thiz.
 *
 * A sender handle is the SDK's sender instance; NativeNdi never passes 0. Sends return 0, or a
 * negative value: -1 for a frame not handed to the SDK (the reason in nativeLastError), -2 for an
 * array shorter than the sizes given.
 */
#include <jni.h>

#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>

#ifdef NDI_SDK
#include <Processing.NDI.Lib.h>
#endif

/** The error of every call in a build without the SDK. */
#define NO_SDK "NDI SDK is not linked into this build."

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

#ifdef NDI_SDK
static NDIlib_send_instance_t sender_of(jlong handle)
{
    return (NDIlib_send_instance_t)(intptr_t)handle;
}
#endif

/** True when built against the SDK, so that sending works whenever the library loads. */
JNIEXPORT jboolean JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeSdkCompiledIn(JNIEnv *env, jobject thiz)
{
    (void)env;
    (void)thiz;
#ifdef NDI_SDK
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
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
#ifdef NDI_SDK
    /* The SDK gives one reason for false: a processor that it does not support. */
    if (NDIlib_initialize()) return 0;
    set_error("NDI initialize failed: this processor is not supported");
#else
    set_error(NO_SDK);
#endif
    return 1;
}

JNIEXPORT jlong JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeCreateSender(JNIEnv *env, jobject thiz, jstring name)
{
    (void)thiz;
#ifdef NDI_SDK
    if (name == NULL) {
        set_error("sender name is null");
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (chars == NULL) {
        set_error("sender name could not be read");
        return 0;
    }
    /* Neither video nor audio is clocked by the SDK: the camera and the microphone set the pace. */
    NDIlib_send_create_t settings = { .p_ndi_name = chars };
    NDIlib_send_instance_t sender = NDIlib_send_create(&settings);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    if (sender == NULL) {
        set_error("NDI sender not created");
        return 0;
    }
    return (jlong)(intptr_t)sender;
#else
    (void)env;
    (void)name;
    set_error(NO_SDK);
    return 0;
#endif
}

JNIEXPORT void JNICALL
Java_ru_cymeno_camera_ndi_NativeNdi_nativeDestroySender(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env;
    (void)thiz;
#ifdef NDI_SDK
    NDIlib_send_destroy(sender_of(handle));
#else
    (void)handle;
#endif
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
#ifdef NDI_SDK
    jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (bytes == NULL) {
        set_error("video array could not be read");
        return -1;
    }
    NDIlib_video_frame_v2_t frame = {
        .xres = width,
        .yres = height,
        .FourCC = NDIlib_FourCC_type_UYVY,
        .frame_rate_N = frameRateN,
        .frame_rate_D = frameRateD,
        .frame_format_type = NDIlib_frame_format_type_progressive,
        .timecode = NDIlib_send_timecode_synthesize,
        .p_data = (uint8_t *)bytes,
        .line_stride_in_bytes = stride,
    };
    NDIlib_send_send_video_v2(sender_of(handle), &frame);
    (*env)->ReleasePrimitiveArrayCritical(env, data, bytes, JNI_ABORT);
    return 0;
#else
    (void)width;
    (void)frameRateN;
    (void)frameRateD;
    set_error(NO_SDK);
    return -1;
#endif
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
#ifdef NDI_SDK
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
    NDIlib_send_send_audio_v2(sender_of(handle), &frame);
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
Java_ru_cymeno_camera_ndi_NativeNdi_nativePoll(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
#ifdef NDI_SDK
    NDIlib_send_instance_t sender = sender_of(handle);
    NDIlib_tally_t tally = { .on_program = false, .on_preview = false };
    NDIlib_send_get_tally(sender, &tally, 0);
    jint state[3] = { NDIlib_send_get_no_connections(sender, 0), tally.on_program, tally.on_preview };
#else
    (void)handle;
    jint state[3] = { 0, 0, 0 };
#endif
    jintArray result = (*env)->NewIntArray(env, 3);
    if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 3, state);
    return result;
}
