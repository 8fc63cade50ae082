// Stand-in for CameraX's CameraSelector, for running under Robolectric: chooses by lens facing and filters.
package androidx.camera.core

import android.hardware.camera2.CameraCharacteristics

/** Keeps the cameras of [lensFacing] (a camera2 LENS_FACING value, null for any), then applies each filter. */
class CameraSelector private constructor(
    private val lensFacing: Int?,
    private val filters: List<(List<CameraInfo>) -> List<CameraInfo>>,
) {
    internal fun filter(cameras: List<CameraInfo>): List<CameraInfo> =
        filters.fold(cameras.filter { lensFacing == null || it.lensFacing == lensFacing }) { left, f -> f(left) }

    class Builder {
        private val filters = mutableListOf<(List<CameraInfo>) -> List<CameraInfo>>()

        fun addCameraFilter(filter: (List<CameraInfo>) -> List<CameraInfo>): Builder = apply { filters += filter }

        fun build(): CameraSelector = CameraSelector(null, filters.toList())
    }

    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector(CameraCharacteristics.LENS_FACING_BACK, emptyList())
        val DEFAULT_FRONT_CAMERA = CameraSelector(CameraCharacteristics.LENS_FACING_FRONT, emptyList())
    }
}
