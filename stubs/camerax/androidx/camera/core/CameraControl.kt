// Stand-in for CameraX's CameraControl, for running under Robolectric: keeps the requested state.
package androidx.camera.core

/**
 * Applies requests to the camera's [CameraInfo], where they are reported and where the frames
 * read them. A request the camera cannot carry out (torch without flash, index or ratio out of
 * range) leaves the state as it was.
 */
class CameraControl internal constructor(private val info: CameraInfo) {
    /** The last accepted focus and metering request. */
    @Volatile
    internal var metering: FocusMeteringAction? = null

    fun enableTorch(torch: Boolean) {
        info.torchOn = torch && info.hasFlashUnit()
    }

    fun setExposureCompensationIndex(value: Int) {
        val exposure = info.exposureState
        if (value in exposure.exposureCompensationRange.lower..exposure.exposureCompensationRange.upper) {
            exposure.exposureCompensationIndex = value
        }
    }

    /** Called on the main thread, as the zoom state is LiveData. */
    fun setZoomRatio(ratio: Float) {
        val zoom = info.zoom.value ?: return
        if (ratio in zoom.minZoomRatio..zoom.maxZoomRatio) {
            info.zoom.value = ZoomState(ratio, zoom.minZoomRatio, zoom.maxZoomRatio)
        }
    }

    /** Points outside the view (normalised beyond 0..1) are refused. */
    fun startFocusAndMetering(action: FocusMeteringAction) {
        val point = action.point
        if (point.x in 0f..1f && point.y in 0f..1f) metering = action
    }
}
