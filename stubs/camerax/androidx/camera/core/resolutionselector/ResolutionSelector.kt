// Stand-in for CameraX's ResolutionSelector, for running under Robolectric.
package androidx.camera.core.resolutionselector

/** Carries the [ResolutionStrategy] a use case picks its size by. */
class ResolutionSelector private constructor(internal val resolutionStrategy: ResolutionStrategy?) {
    class Builder {
        private var resolutionStrategy: ResolutionStrategy? = null

        fun setResolutionStrategy(strategy: ResolutionStrategy): Builder = apply { resolutionStrategy = strategy }

        fun build(): ResolutionSelector = ResolutionSelector(resolutionStrategy)
    }
}
