// Stand-in for CameraX's ResolutionStrategy, for running under Robolectric.
package androidx.camera.core.resolutionselector

import android.util.Size

/** Picks a camera output size near [boundSize]; only [FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER] is offered. */
class ResolutionStrategy(private val boundSize: Size, fallbackRule: Int) {
    init {
        require(fallbackRule == FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER) { "fallback rule $fallbackRule" }
    }

    /**
     * The smallest size that holds the bound size on both sides, else the largest of the rest;
     * sides are compared long to long and short to short, as output sizes lie in the sensor's
     * landscape orientation. Null for no sizes.
     */
    internal fun select(sizes: List<Size>): Size? {
        val long = maxOf(boundSize.width, boundSize.height)
        val short = minOf(boundSize.width, boundSize.height)
        val (higher, lower) = sizes.partition {
            maxOf(it.width, it.height) >= long && minOf(it.width, it.height) >= short
        }
        return higher.minByOrNull { it.width.toLong() * it.height }
            ?: lower.maxByOrNull { it.width.toLong() * it.height }
    }

    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}
