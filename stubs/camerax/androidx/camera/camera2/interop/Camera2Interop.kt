// Stand-in for CameraX's Camera2Interop, for running under Robolectric.
package androidx.camera.camera2.interop

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview

class Camera2Interop private constructor() {
    /** Records capture-request options on a use case's builder; binding reads them (the fps lock). */
    class Extender private constructor(private val options: MutableMap<CaptureRequest.Key<*>, Any?>) {
        constructor(builder: Preview.Builder) : this(builder.captureOptions)

        constructor(builder: ImageAnalysis.Builder) : this(builder.captureOptions)

        fun <T> setCaptureRequestOption(key: CaptureRequest.Key<T>, value: T): Extender = apply { options[key] = value }
    }
}
