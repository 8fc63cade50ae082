// Stand-in for CameraX's MeteringPoint, for running under Robolectric.
package androidx.camera.core

/** A point normalised to its view, 0..1 on each axis. */
class MeteringPoint internal constructor(internal val x: Float, internal val y: Float)
