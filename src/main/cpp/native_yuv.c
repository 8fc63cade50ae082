/*
 * JNI side of ru.cymeno.camera.ndi.NativeYuv (library ndi_bridge): takes the buffers and arrays
 * of each call and hands them to yuv_convert.c. NativeYuv is a Kotlin object, so its external
 * functions are instance methods and each receives the object as thiz.
 *
 * ByteBuffers are direct; each is read or written from its start, whatever its position, and
 * never past its capacity.
 */
#include <jni.h>

#include "yuv_convert.h"

/** Fills plane from a direct ByteBuffer; 0 on success, YUV_ERR_BUFFER otherwise. */
static int plane_of(JNIEnv *env, jobject buffer, jint row_stride, jint pixel_stride,
                    yuv_plane *plane)
{
    if (buffer == NULL) return YUV_ERR_BUFFER;
    void *data = (*env)->GetDirectBufferAddress(env, buffer);
    jlong size = (*env)->GetDirectBufferCapacity(env, buffer);
    if (data == NULL || size < 0) return YUV_ERR_BUFFER;
    plane->data = data;
    plane->size = (size_t)size;
    plane->row_stride = row_stride;
    plane->pixel_stride = pixel_stride;
    return 0;
}

static jint convert_planes(JNIEnv *env,
                           jobject y, jint yRowStride, jint yPixelStride,
                           jobject u, jint uRowStride, jint uPixelStride,
                           jobject v, jint vRowStride, jint vPixelStride,
                           jint srcWidth, jint srcHeight,
                           jint cropLeft, jint cropTop, jint cropWidth, jint cropHeight,
                           jint rotationDegrees, jboolean mirror, yuv_layout layout, jobject dst)
{
    yuv_plane py, pu, pv;
    if (plane_of(env, y, yRowStride, yPixelStride, &py) != 0 ||
        plane_of(env, u, uRowStride, uPixelStride, &pu) != 0 ||
        plane_of(env, v, vRowStride, vPixelStride, &pv) != 0 || dst == NULL) {
        return YUV_ERR_BUFFER;
    }
    void *out = (*env)->GetDirectBufferAddress(env, dst);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, dst);
    if (out == NULL || capacity < 0) return YUV_ERR_BUFFER;
    return yuv_convert(&py, &pu, &pv, srcWidth, srcHeight,
                       cropLeft, cropTop, cropWidth, cropHeight,
                       rotationDegrees, mirror == JNI_TRUE, layout, out, (size_t)capacity);
}

JNIEXPORT jint JNICALL
Java_ru_cymeno_camera_ndi_NativeYuv_convertUyvy(
    JNIEnv *env, jobject thiz,
    jobject y, jint yRowStride, jint yPixelStride,
    jobject u, jint uRowStride, jint uPixelStride,
    jobject v, jint vRowStride, jint vPixelStride,
    jint srcWidth, jint srcHeight,
    jint cropLeft, jint cropTop, jint cropWidth, jint cropHeight,
    jint rotationDegrees, jboolean mirror, jobject dst)
{
    (void)thiz;
    return convert_planes(env, y, yRowStride, yPixelStride, u, uRowStride, uPixelStride,
                          v, vRowStride, vPixelStride, srcWidth, srcHeight,
                          cropLeft, cropTop, cropWidth, cropHeight,
                          rotationDegrees, mirror, YUV_OUT_UYVY, dst);
}

JNIEXPORT jint JNICALL
Java_ru_cymeno_camera_ndi_NativeYuv_convert(
    JNIEnv *env, jobject thiz,
    jobject y, jint yRowStride, jint yPixelStride,
    jobject u, jint uRowStride, jint uPixelStride,
    jobject v, jint vRowStride, jint vPixelStride,
    jint srcWidth, jint srcHeight,
    jint cropLeft, jint cropTop, jint cropWidth, jint cropHeight,
    jint rotationDegrees, jboolean mirror, jboolean nv12, jobject dst)
{
    (void)thiz;
    return convert_planes(env, y, yRowStride, yPixelStride, u, uRowStride, uPixelStride,
                          v, vRowStride, vPixelStride, srcWidth, srcHeight,
                          cropLeft, cropTop, cropWidth, cropHeight,
                          rotationDegrees, mirror,
                          nv12 == JNI_TRUE ? YUV_OUT_NV12 : YUV_OUT_I420, dst);
}

JNIEXPORT jint JNICALL
Java_ru_cymeno_camera_ndi_NativeYuv_compositePip(
    JNIEnv *env, jobject thiz,
    jbyteArray dst, jint dstW, jint dstH,
    jbyteArray src, jint srcW, jint srcH,
    jint winX, jint winY, jint winW, jint winH)
{
    (void)thiz;
    if (dst == NULL || src == NULL) return YUV_ERR_BUFFER;
    jsize dst_size = (*env)->GetArrayLength(env, dst);
    jsize src_size = (*env)->GetArrayLength(env, src);
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    if (out == NULL) return YUV_ERR_BUFFER;
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    if (in == NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, dst, out, JNI_ABORT);
        return YUV_ERR_BUFFER;
    }
    jint wrote = yuv_composite_pip((uint8_t *)out, (size_t)dst_size, dstW, dstH,
                                   (const uint8_t *)in, (size_t)src_size, srcW, srcH,
                                   winX, winY, winW, winH);
    (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, out, wrote > 0 ? 0 : JNI_ABORT);
    return wrote;
}

JNIEXPORT jint JNICALL
Java_ru_cymeno_camera_ndi_NativeYuv_uyvyToNv12(
    JNIEnv *env, jobject thiz, jbyteArray src, jint width, jint height, jobject dst)
{
    (void)thiz;
    if (src == NULL || dst == NULL) return YUV_ERR_BUFFER;
    void *out = (*env)->GetDirectBufferAddress(env, dst);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, dst);
    if (out == NULL || capacity < 0) return YUV_ERR_BUFFER;
    jsize src_size = (*env)->GetArrayLength(env, src);
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    if (in == NULL) return YUV_ERR_BUFFER;
    jint wrote = yuv_uyvy_to_nv12((const uint8_t *)in, (size_t)src_size, width, height,
                                  out, (size_t)capacity);
    (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
    return wrote;
}
