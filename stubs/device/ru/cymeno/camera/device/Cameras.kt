// Device stand-in for Robolectric: the phone's back and front cameras as camera2 reports them, replacing the camera HAL.
package ru.cymeno.camera.device

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Camera "0" looks back: 720p, 1080p and 4K, a flash, 8× digital zoom. Camera "1" looks to the
 * user: up to 1080p, no flash, 4× zoom. Both run auto-exposure at a fixed 24, 25 or 30 fps or at
 * 15–30, compensate ±2 EV in sixths, and can stream together.
 */
internal object Cameras {
    private const val BACK = "0"
    private const val FRONT = "1"

    val all: List<Pair<String, CameraCharacteristics>>
        get() = listOf(
            BACK to camera(
                facing = CameraCharacteristics.LENS_FACING_BACK,
                orientation = 90,
                sizes = listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720)),
                flash = true,
                maxZoom = 8f,
            ),
            FRONT to camera(
                facing = CameraCharacteristics.LENS_FACING_FRONT,
                orientation = 270,
                sizes = listOf(Size(1920, 1080), Size(1280, 720)),
                flash = false,
                maxZoom = 4f,
            ),
        )

    val concurrent: Set<Set<String>> = setOf(setOf(BACK, FRONT))

    private fun camera(facing: Int, orientation: Int, sizes: List<Size>, flash: Boolean, maxZoom: Float): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams(sizes))
        shadow.set(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            arrayOf(Range(24, 24), Range(25, 25), Range(30, 30), Range(15, 30)),
        )
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom)
        return characteristics
    }

    /**
     * Every size as a YUV_420_888 and a PRIVATE output, each at most 30 fps (the map wants a
     * PRIVATE entry on every camera).
     */
    private fun streams(sizes: List<Size>): StreamConfigurationMap {
        val formats = listOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE)
        val outputs = formats.flatMap { format -> sizes.map { StreamConfiguration(format, it.width, it.height, false) } }
        val frameDurations = outputs.map { StreamConfigurationDuration(it.format, it.width, it.height, 33_333_333L) }
        return StreamConfigurationMap(
            outputs.toTypedArray(), frameDurations.toTypedArray(), emptyArray(),
            null, null, null,
            null, null, null,
            null, null, null,
            null, null, null,
            null, null, false,
        )
    }
}
