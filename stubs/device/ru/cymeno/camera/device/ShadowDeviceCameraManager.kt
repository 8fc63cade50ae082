// Device stand-in for Robolectric: camera2's CameraManager answers for the concurrent cameras, which Robolectric's shadow leaves to the camera service.
package ru.cymeno.camera.device

import android.hardware.camera2.CameraManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraManager

/** Robolectric's camera manager shadow, with the sets of cameras that can stream at once. */
@Implements(CameraManager::class)
class ShadowDeviceCameraManager : ShadowCameraManager() {
    @Implementation
    protected fun getConcurrentCameraIds(): Set<Set<String>> = concurrentCameraIds

    companion object {
        /** Set by [Device.install] with the cameras it adds. */
        @Volatile
        internal var concurrentCameraIds: Set<Set<String>> = emptySet()
    }
}
