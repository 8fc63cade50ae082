// Stand-in for CameraX's CameraInfo, for running under Robolectric: read from camera2's characteristics.
package androidx.camera.core

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * What one camera reports, together with the state its [CameraControl] keeps: exposure index,
 * zoom and torch.
 */
class CameraInfo internal constructor(
    internal val cameraId: String,
    internal val characteristics: CameraCharacteristics,
) {
    internal val lensFacing: Int? = characteristics.get(CameraCharacteristics.LENS_FACING)

    val exposureState: ExposureState = ExposureState(
        characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) ?: Range(0, 0),
        characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP) ?: Rational.ZERO,
    )

    internal val zoom = MutableLiveData(
        ZoomState(1f, 1f, characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f)
    )
    val zoomState: LiveData<ZoomState> get() = zoom

    @Volatile
    internal var torchOn = false

    fun hasFlashUnit(): Boolean = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true

    /** The YUV_420_888 output sizes of the stream configuration map. */
    internal val yuvSizes: List<Size>
        get() = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.YUV_420_888)?.toList().orEmpty()

    /** Whether auto-exposure lists exactly this target range. */
    internal fun offersFpsRange(range: Any?): Boolean =
        characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.any { it == range } == true

    /**
     * Degrees a buffer must turn to stand upright on a display at [targetRotation] (a Surface
     * rotation, 0..3): the sensor's orientation less the display's, added for a front lens.
     */
    internal fun rotationDegrees(targetRotation: Int): Int {
        val sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val display = targetRotation * 90
        return if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            (sensor + display) % 360
        } else {
            (sensor - display + 360) % 360
        }
    }
}
