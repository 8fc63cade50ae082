// Stand-in for CameraX's UseCase, for running under Robolectric: the part Preview and ImageAnalysis share.
package androidx.camera.core

import android.hardware.camera2.CaptureRequest

/**
 * A use case is bound to at most one camera at a time ([camera]); the provider turns its stream
 * on while the owner is resumed and off otherwise.
 */
abstract class UseCase internal constructor(
    internal val captureOptions: Map<CaptureRequest.Key<*>, Any?>,
    targetRotation: Int,
) {
    /** The display rotation (a Surface rotation) the output is meant for; read on every frame. */
    @Volatile
    var targetRotation: Int = targetRotation

    internal var camera: Camera? = null
        private set

    /** Takes [camera] with the group's [viewPort]; throws IllegalArgumentException when it cannot serve this use case. */
    internal open fun attach(camera: Camera, viewPort: ViewPort?) {
        this.camera = camera
    }

    internal abstract fun stream(on: Boolean)

    internal fun detach() {
        stream(false)
        camera = null
    }
}
