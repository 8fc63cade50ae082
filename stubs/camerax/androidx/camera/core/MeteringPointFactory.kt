// Stand-in for CameraX's MeteringPointFactory, for running under Robolectric.
package androidx.camera.core

/** Turns view coordinates into [MeteringPoint]s by the view's current size. */
class MeteringPointFactory internal constructor(
    private val width: () -> Int,
    private val height: () -> Int,
) {
    fun createPoint(x: Float, y: Float): MeteringPoint = MeteringPoint(x / width(), y / height())
}
