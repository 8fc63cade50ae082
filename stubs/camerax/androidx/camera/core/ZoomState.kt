// Stand-in for CameraX's ZoomState, for running under Robolectric.
package androidx.camera.core

/** A zoom ratio with the camera's bounds (1 up to its max digital zoom). */
class ZoomState internal constructor(
    val zoomRatio: Float,
    val minZoomRatio: Float,
    val maxZoomRatio: Float,
)
