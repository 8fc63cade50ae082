// Stand-in for CameraX's ConcurrentCamera, for running under Robolectric.
package androidx.camera.core

import androidx.lifecycle.LifecycleOwner

/** The cameras of one concurrent binding, in the order of their configs. */
class ConcurrentCamera internal constructor(val cameras: List<Camera>) {
    class SingleCameraConfig(
        internal val cameraSelector: CameraSelector,
        internal val useCaseGroup: UseCaseGroup,
        internal val lifecycleOwner: LifecycleOwner,
    )
}
