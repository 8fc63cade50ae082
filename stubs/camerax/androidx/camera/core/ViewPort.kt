// Stand-in for CameraX's ViewPort, for running under Robolectric: the crop that fills from the centre.
package androidx.camera.core

import android.graphics.Rect
import android.util.Rational

/** [aspectRatio] is width to height as seen upright at the Surface rotation [rotation]. */
class ViewPort private constructor(
    private val aspectRatio: Rational,
    internal val rotation: Int,
) {
    /**
     * The largest centred rectangle of the view port's aspect in a [width]×[height] buffer that
     * turns by [rotationDegrees] to stand upright (at 90 or 270 the aspect is taken crosswise).
     */
    internal fun crop(width: Int, height: Int, rotationDegrees: Int): Rect {
        val crosswise = rotationDegrees % 180 != 0
        val num = (if (crosswise) aspectRatio.denominator else aspectRatio.numerator).toLong()
        val den = (if (crosswise) aspectRatio.numerator else aspectRatio.denominator).toLong()
        val (w, h) = if (width * den > height * num) {
            (height * num / den).toInt() to height
        } else {
            width to (width * den / num).toInt()
        }
        val left = (width - w) / 2
        val top = (height - h) / 2
        return Rect(left, top, left + w, top + h)
    }

    class Builder(private val aspectRatio: Rational, private val rotation: Int) {
        /** Only [FILL_CENTER] is offered. */
        fun setScaleType(scaleType: Int): Builder = apply {
            require(scaleType == FILL_CENTER) { "scale type $scaleType" }
        }

        fun build(): ViewPort = ViewPort(aspectRatio, rotation)
    }

    companion object {
        const val FILL_CENTER = 1
    }
}
