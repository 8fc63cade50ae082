/*
 * Pixel conversions of the ndi_bridge library (see yuv_convert.h). Plain C, no SIMD, so the same
 * code builds for any processor.
 */
#include "yuv_convert.h"

#include <limits.h>
#include <string.h>

/**
 * Where one output row reads in a plane: the offset of the sample under output column 0 and the
 * offset step from one output column to the next. w and h are the crop's size and (x0, y0) its
 * origin, in the plane's own samples; out_w is the output row's length in the same samples.
 *
 * Output column ox of row oy shows crop sample (sx, sy) with mx the column before mirroring:
 *   0:   (mx, oy)          90:  (oy, h-1-mx)
 *   180: (w-1-mx, h-1-oy)  270: (w-1-oy, mx)
 * so each rotation turns the crop clockwise.
 */
static void row_walk(int rotation, int mirror, int w, int h, int out_w, int oy,
                     int x0, int y0, const yuv_plane *plane, int64_t *start, int64_t *step)
{
    int mx = mirror ? out_w - 1 : 0;
    int dm = mirror ? -1 : 1;
    int sx, sy, dx, dy;
    switch (rotation) {
    case 90:
        sx = oy; sy = h - 1 - mx; dx = 0; dy = -dm;
        break;
    case 180:
        sx = w - 1 - mx; sy = h - 1 - oy; dx = -dm; dy = 0;
        break;
    case 270:
        sx = w - 1 - oy; sy = mx; dx = 0; dy = dm;
        break;
    default:
        sx = mx; sy = oy; dx = dm; dy = 0;
        break;
    }
    *start = (int64_t)(y0 + sy) * plane->row_stride + (int64_t)(x0 + sx) * plane->pixel_stride;
    *step = (int64_t)dy * plane->row_stride + (int64_t)dx * plane->pixel_stride;
}

/** True when the plane holds the sample at (x, y), the crop's last one, with positive strides. */
static int plane_reaches(const yuv_plane *plane, int x, int y)
{
    if (plane->data == NULL || plane->row_stride <= 0 || plane->pixel_stride <= 0) return 0;
    int64_t last = (int64_t)y * plane->row_stride + (int64_t)x * plane->pixel_stride;
    return last >= 0 && (uint64_t)last < plane->size;
}

/** Copies one output row of a plane's samples into out, n samples, every gap bytes. */
static void copy_row(const yuv_plane *plane, int64_t offset, int64_t step, uint8_t *out,
                     int n, int gap)
{
    const uint8_t *src = plane->data;
    if (step == 1 && gap == 1) {
        memcpy(out, src + offset, (size_t)n);
        return;
    }
    for (int i = 0; i < n; i++) {
        out[(size_t)i * gap] = src[offset];
        offset += step;
    }
}

int yuv_convert(const yuv_plane *y, const yuv_plane *u, const yuv_plane *v,
                int width, int height,
                int crop_left, int crop_top, int crop_width, int crop_height,
                int rotation, int mirror, yuv_layout layout,
                uint8_t *dst, size_t capacity)
{
    if (y == NULL || u == NULL || v == NULL || dst == NULL) return YUV_ERR_BUFFER;
    if (y->data == NULL || u->data == NULL || v->data == NULL) return YUV_ERR_BUFFER;
    int rot = ((rotation % 360) + 360) % 360;
    if (rot % 90 != 0) return YUV_ERR_GEOMETRY;
    if (width <= 0 || height <= 0 || crop_left < 0 || crop_top < 0 ||
        crop_width < 2 || crop_height < 2 ||
        crop_width > width - crop_left || crop_height > height - crop_top ||
        ((crop_left | crop_top | crop_width | crop_height) & 1) != 0) {
        return YUV_ERR_GEOMETRY;
    }
    if (!plane_reaches(y, crop_left + crop_width - 1, crop_top + crop_height - 1) ||
        !plane_reaches(u, (crop_left + crop_width) / 2 - 1, (crop_top + crop_height) / 2 - 1) ||
        !plane_reaches(v, (crop_left + crop_width) / 2 - 1, (crop_top + crop_height) / 2 - 1)) {
        return YUV_ERR_SOURCE;
    }

    int turned = rot == 90 || rot == 270;
    int out_w = turned ? crop_height : crop_width;
    int out_h = turned ? crop_width : crop_height;
    int64_t pixels = (int64_t)out_w * out_h;
    int64_t needed = layout == YUV_OUT_UYVY ? pixels * 2 : pixels * 3 / 2;
    if (needed > INT_MAX) return YUV_ERR_GEOMETRY;
    if ((uint64_t)needed > capacity) return YUV_ERR_CAPACITY;

    /* Chroma walks the same crop at half size: every size and offset is even, so each output
     * 2x2 block reads exactly one source chroma sample. */
    int cw = crop_width / 2, ch = crop_height / 2, cx0 = crop_left / 2, cy0 = crop_top / 2;
    int out_cw = out_w / 2, out_ch = out_h / 2;
    int64_t start, step, ustart, ustep, vstart, vstep;

    if (layout == YUV_OUT_UYVY) {
        for (int oy = 0; oy < out_h; oy++) {
            uint8_t *row = dst + (size_t)oy * out_w * 2;
            row_walk(rot, mirror, crop_width, crop_height, out_w, oy, crop_left, crop_top, y,
                     &start, &step);
            copy_row(y, start, step, row + 1, out_w, 2);
            /* 4:2:2 rows take the 4:2:0 chroma row they fall in. */
            row_walk(rot, mirror, cw, ch, out_cw, oy / 2, cx0, cy0, u, &ustart, &ustep);
            row_walk(rot, mirror, cw, ch, out_cw, oy / 2, cx0, cy0, v, &vstart, &vstep);
            copy_row(u, ustart, ustep, row, out_cw, 4);
            copy_row(v, vstart, vstep, row + 2, out_cw, 4);
        }
        return (int)needed;
    }

    for (int oy = 0; oy < out_h; oy++) {
        row_walk(rot, mirror, crop_width, crop_height, out_w, oy, crop_left, crop_top, y,
                 &start, &step);
        copy_row(y, start, step, dst + (size_t)oy * out_w, out_w, 1);
    }
    uint8_t *chroma = dst + (size_t)pixels;
    size_t quarter = (size_t)out_cw * out_ch;
    for (int oy = 0; oy < out_ch; oy++) {
        row_walk(rot, mirror, cw, ch, out_cw, oy, cx0, cy0, u, &ustart, &ustep);
        row_walk(rot, mirror, cw, ch, out_cw, oy, cx0, cy0, v, &vstart, &vstep);
        if (layout == YUV_OUT_NV12) {
            uint8_t *row = chroma + (size_t)oy * out_w;
            copy_row(u, ustart, ustep, row, out_cw, 2);
            copy_row(v, vstart, vstep, row + 1, out_cw, 2);
        } else {
            copy_row(u, ustart, ustep, chroma + (size_t)oy * out_cw, out_cw, 1);
            copy_row(v, vstart, vstep, chroma + quarter + (size_t)oy * out_cw, out_cw, 1);
        }
    }
    return (int)needed;
}

int yuv_composite_pip(uint8_t *dst, size_t dst_size, int dst_w, int dst_h,
                      const uint8_t *src, size_t src_size, int src_w, int src_h,
                      int win_x, int win_y, int win_w, int win_h)
{
    if (dst == NULL || src == NULL) return YUV_ERR_BUFFER;
    if (dst_w <= 0 || dst_h <= 0 || src_w <= 0 || src_h <= 0 || win_w <= 0 || win_h <= 0 ||
        win_x < 0 || win_y < 0 || win_w > dst_w - win_x || win_h > dst_h - win_y ||
        ((dst_w | src_w | win_x | win_w) & 1) != 0) {
        return YUV_ERR_GEOMETRY;
    }
    int64_t written = (int64_t)win_w * win_h * 2;
    if (written > INT_MAX) return YUV_ERR_GEOMETRY;
    if ((uint64_t)src_w * src_h * 2 > src_size) return YUV_ERR_SOURCE;
    if ((uint64_t)dst_w * dst_h * 2 > dst_size) return YUV_ERR_CAPACITY;

    size_t src_row = (size_t)src_w * 2, dst_row = (size_t)dst_w * 2;
    for (int wy = 0; wy < win_h; wy++) {
        /* Nearest sample under each window pixel's centre. */
        int sy = (int)(((int64_t)wy * 2 + 1) * src_h / ((int64_t)win_h * 2));
        const uint8_t *in = src + (size_t)sy * src_row;
        uint8_t *out = dst + (size_t)(win_y + wy) * dst_row + (size_t)win_x * 2;
        for (int wx = 0; wx < win_w; wx += 2) {
            int sx0 = (int)(((int64_t)wx * 2 + 1) * src_w / ((int64_t)win_w * 2));
            int sx1 = (int)(((int64_t)wx * 2 + 3) * src_w / ((int64_t)win_w * 2));
            /* The pair's chroma comes from the group of its first pixel. */
            const uint8_t *group = in + (size_t)(sx0 / 2) * 4;
            out[0] = group[0];
            out[1] = in[(size_t)sx0 * 2 + 1];
            out[2] = group[2];
            out[3] = in[(size_t)sx1 * 2 + 1];
            out += 4;
        }
    }
    return (int)written;
}

int yuv_uyvy_to_nv12(const uint8_t *src, size_t src_size, int width, int height,
                     uint8_t *dst, size_t capacity)
{
    if (src == NULL || dst == NULL) return YUV_ERR_BUFFER;
    if (width <= 0 || height <= 0 || ((width | height) & 1) != 0) return YUV_ERR_GEOMETRY;
    int64_t pixels = (int64_t)width * height;
    if (pixels * 2 > INT_MAX) return YUV_ERR_GEOMETRY;
    if ((uint64_t)pixels * 2 > src_size) return YUV_ERR_SOURCE;
    if ((uint64_t)(pixels * 3 / 2) > capacity) return YUV_ERR_CAPACITY;

    size_t row = (size_t)width * 2;
    uint8_t *chroma = dst + (size_t)pixels;
    for (int yy = 0; yy < height; yy += 2) {
        const uint8_t *top = src + (size_t)yy * row;
        const uint8_t *bottom = top + row;
        uint8_t *luma0 = dst + (size_t)yy * width;
        uint8_t *luma1 = luma0 + width;
        uint8_t *uv = chroma + (size_t)(yy / 2) * width;
        for (int x = 0; x < width; x += 2) {
            const uint8_t *a = top + (size_t)x * 2;
            const uint8_t *b = bottom + (size_t)x * 2;
            luma0[x] = a[1];
            luma0[x + 1] = a[3];
            luma1[x] = b[1];
            luma1[x + 1] = b[3];
            uv[x] = (uint8_t)((a[0] + b[0] + 1) / 2);
            uv[x + 1] = (uint8_t)((a[2] + b[2] + 1) / 2);
        }
    }
    return (int)(pixels * 3 / 2);
}
