// Stand-in for CameraX's ExposureState, for running under Robolectric.
package androidx.camera.core

import android.util.Range
import android.util.Rational

/** The camera's AE compensation range and step, and the index last set through [CameraControl]. */
class ExposureState internal constructor(
    val exposureCompensationRange: Range<Int>,
    val exposureCompensationStep: Rational,
) {
    @Volatile
    var exposureCompensationIndex = 0
        internal set
}
