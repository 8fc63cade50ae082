// Stand-in for CameraX's FocusMeteringAction, for running under Robolectric.
package androidx.camera.core

import java.util.concurrent.TimeUnit

/** A point to focus and meter on, which of AF/AE/AWB it drives, and after how long it lapses (0: never). */
class FocusMeteringAction private constructor(
    internal val point: MeteringPoint,
    internal val flags: Int,
    internal val autoCancelMs: Long,
) {
    class Builder(private val point: MeteringPoint, private val flags: Int) {
        private var autoCancelMs = 0L

        fun setAutoCancelDuration(duration: Long, unit: TimeUnit): Builder =
            apply { autoCancelMs = unit.toMillis(duration) }

        fun build(): FocusMeteringAction = FocusMeteringAction(point, flags, autoCancelMs)
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
        const val FLAG_AWB = 4
    }
}
