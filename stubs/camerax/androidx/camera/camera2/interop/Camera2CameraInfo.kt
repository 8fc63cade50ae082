// Stand-in for CameraX's Camera2CameraInfo, for running under Robolectric.
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.core.CameraInfo

/** The camera2 id and characteristics behind a [CameraInfo]. */
class Camera2CameraInfo private constructor(private val info: CameraInfo) {
    val cameraId: String get() = info.cameraId

    fun <T> getCameraCharacteristic(key: CameraCharacteristics.Key<T>): T? = info.characteristics.get(key)

    companion object {
        fun from(info: CameraInfo): Camera2CameraInfo = Camera2CameraInfo(info)
    }
}
