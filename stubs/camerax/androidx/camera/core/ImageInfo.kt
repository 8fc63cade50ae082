// Stand-in for CameraX's ImageInfo, for running under Robolectric.
package androidx.camera.core

/** [rotationDegrees]: how far the frame turns clockwise to stand upright at the target rotation. */
class ImageInfo internal constructor(val rotationDegrees: Int)
