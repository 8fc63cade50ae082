// Stand-in for CameraX's Camera, for running under Robolectric: one camera of camera2's CameraManager.
package androidx.camera.core

/** One camera the provider found; it keeps its info and control across bindings. */
class Camera internal constructor(val cameraInfo: CameraInfo) {
    val cameraControl: CameraControl = CameraControl(cameraInfo)
}
