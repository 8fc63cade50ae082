/*
 * Pixel conversions of the ndi_bridge library, free of JNI: native_yuv.c hands them the buffers
 * of NativeYuv's calls.
 *
 * Each function returns the number of bytes written, or one of the negative YUV_ERR_ codes
 * below, in which case nothing has been written.
 */
#ifndef YUV_CONVERT_H
#define YUV_CONVERT_H

#include <stddef.h>
#include <stdint.h>

/** A buffer is missing or is not a direct ByteBuffer. */
#define YUV_ERR_BUFFER (-1)
/** Sizes, crop, window, strides or rotation out of range, or odd where 2x2 chroma needs even. */
#define YUV_ERR_GEOMETRY (-2)
/** A source buffer ends before the last byte the conversion would read. */
#define YUV_ERR_SOURCE (-3)
/** The destination's capacity is smaller than the converted frame. */
#define YUV_ERR_CAPACITY (-4)

/** One plane of a YUV_420_888 image; size is the number of readable bytes from data. */
typedef struct {
    const uint8_t *data;
    size_t size;
    int row_stride;
    int pixel_stride;
} yuv_plane;

/** Packed layouts a camera frame converts into. */
typedef enum {
    /** Y plane, then one plane of interleaved U,V pairs at half width and height. */
    YUV_OUT_NV12,
    /** Y plane, then the U plane, then the V plane, both at half width and height. */
    YUV_OUT_I420,
    /** One plane of U Y0 V Y1 groups, two pixels each. */
    YUV_OUT_UYVY,
} yuv_layout;

/**
 * Crops [crop_left, crop_top, crop_width, crop_height] out of a width x height YUV_420_888
 * image, rotates it clockwise by rotation degrees (a multiple of 90, negative allowed), mirrors
 * it left to right when mirror is set, and packs it into dst in the given layout.
 *
 * The crop's offsets and sizes must be even, so each 2x2 block shares one chroma sample. The
 * output is crop_height x crop_width for 90 and 270 degrees, crop_width x crop_height otherwise.
 */
int yuv_convert(const yuv_plane *y, const yuv_plane *u, const yuv_plane *v,
                int width, int height,
                int crop_left, int crop_top, int crop_width, int crop_height,
                int rotation, int mirror, yuv_layout layout,
                uint8_t *dst, size_t capacity);

/**
 * Scales the UYVY frame src (src_w x src_h) to win_w x win_h and writes it over the window at
 * (win_x, win_y) of the UYVY frame dst (dst_w x dst_h). The window lies inside dst, and its x
 * and width are even so it starts and ends on whole U Y V Y groups. Returns the bytes written
 * into the window.
 */
int yuv_composite_pip(uint8_t *dst, size_t dst_size, int dst_w, int dst_h,
                      const uint8_t *src, size_t src_size, int src_w, int src_h,
                      int win_x, int win_y, int win_w, int win_h);

/**
 * Converts a packed UYVY frame (width x height, both even, rows of width * 2 bytes) to NV12,
 * each chroma sample the average of the two rows it covers.
 */
int yuv_uyvy_to_nv12(const uint8_t *src, size_t src_size, int width, int height,
                     uint8_t *dst, size_t capacity);

#endif
