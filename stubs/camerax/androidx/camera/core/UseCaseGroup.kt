// Stand-in for CameraX's UseCaseGroup, for running under Robolectric.
package androidx.camera.core

/** Use cases bound together, sharing the crop of [viewPort]. */
class UseCaseGroup private constructor(
    internal val viewPort: ViewPort?,
    internal val useCases: List<UseCase>,
) {
    class Builder {
        private var viewPort: ViewPort? = null
        private val useCases = mutableListOf<UseCase>()

        fun setViewPort(viewPort: ViewPort): Builder = apply { this.viewPort = viewPort }

        fun addUseCase(useCase: UseCase): Builder = apply { useCases += useCase }

        fun build(): UseCaseGroup = UseCaseGroup(viewPort, useCases.toList())
    }
}
