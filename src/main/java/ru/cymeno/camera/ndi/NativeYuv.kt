/*
 * Declares native pixel routines: YUV planes with separate row and pixel strides are cropped,
 * rotated and optionally mirrored into UYVY or a layout picked by nv12, plus picture-in-picture
 * compositing and UYVY to NV12. Any first access to the object loads the shared bridge library,
 * and callers must check available() before any external call.
 */
package ru.cymeno.camera.ndi

import java.nio.ByteBuffer

/**
 * Native pixel conversions: each returns bytes written, negative on error.
 */
object NativeYuv {
    /**
     * Reading the flag runs the loader's one-time System.loadLibrary before any external function
     * here is bound.
     */
    init {
        NdiBridgeLoader.loaded
    }

    /**
     * When false, every external function below throws UnsatisfiedLinkError when called.
     */
    fun available(): Boolean = NdiBridgeLoader.loaded

    external fun convertUyvy(
        y: ByteBuffer?,
        yRowStride: Int,
        yPixelStride: Int,
        u: ByteBuffer?,
        uRowStride: Int,
        uPixelStride: Int,
        v: ByteBuffer?,
        vRowStride: Int,
        vPixelStride: Int,
        srcWidth: Int,
        srcHeight: Int,
        cropLeft: Int,
        cropTop: Int,
        cropWidth: Int,
        cropHeight: Int,
        rotationDegrees: Int,
        mirror: Boolean,
        dst: ByteBuffer?,
    ): Int

    external fun convert(
        y: ByteBuffer?,
        yRowStride: Int,
        yPixelStride: Int,
        u: ByteBuffer?,
        uRowStride: Int,
        uPixelStride: Int,
        v: ByteBuffer?,
        vRowStride: Int,
        vPixelStride: Int,
        srcWidth: Int,
        srcHeight: Int,
        cropLeft: Int,
        cropTop: Int,
        cropWidth: Int,
        cropHeight: Int,
        rotationDegrees: Int,
        mirror: Boolean,
        nv12: Boolean,
        dst: ByteBuffer?,
    ): Int

    external fun compositePip(
        dst: ByteArray?, dstW: Int, dstH: Int,
        src: ByteArray?, srcW: Int, srcH: Int,
        winX: Int, winY: Int, winW: Int, winH: Int,
    ): Int

    /**
     * UYVY422 → NV12 in one pass. dst is the caller's reusable direct ByteBuffer.
     */
    external fun uyvyToNv12(src: ByteArray?, width: Int, height: Int, dst: ByteBuffer?): Int
}
