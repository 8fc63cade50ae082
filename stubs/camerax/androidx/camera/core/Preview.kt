// Stand-in for CameraX's Preview, for running under Robolectric: tells its view which camera it shows.
package androidx.camera.core

import android.hardware.camera2.CaptureRequest
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector

/** Shows the bound camera on the attached [SurfaceProvider] while it streams. */
class Preview private constructor(builder: Builder) : UseCase(builder.captureOptions.toMap(), builder.targetRotation) {
    private var surfaceProvider: SurfaceProvider? = null
    private var streaming = false

    /** Null detaches the current view, which then shows no camera. */
    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider?.show?.invoke(null)
        surfaceProvider = provider
        refresh()
    }

    override fun stream(on: Boolean) {
        streaming = on
        refresh()
    }

    private fun refresh() {
        surfaceProvider?.show?.invoke(if (streaming) camera?.cameraInfo else null)
    }

    /** Where the preview goes: [show] gets the camera being shown, or null. */
    class SurfaceProvider internal constructor(internal val show: (CameraInfo?) -> Unit)

    class Builder {
        internal val captureOptions = mutableMapOf<CaptureRequest.Key<*>, Any?>()
        internal var targetRotation = Surface.ROTATION_0

        /** The preview draws a plain colour, so it has no size to choose. */
        fun setResolutionSelector(selector: ResolutionSelector): Builder = this

        fun setTargetRotation(rotation: Int): Builder = apply { targetRotation = rotation }

        fun build(): Preview = Preview(this)
    }
}
