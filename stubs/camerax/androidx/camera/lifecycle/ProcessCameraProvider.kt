// Stand-in for CameraX's ProcessCameraProvider, for running under Robolectric: the cameras of camera2's CameraManager.
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/**
 * Binds use cases to the cameras [CameraManager] lists when the provider is made. Bound use cases
 * stream while their owner is at least RESUMED, stop below it, and are unbound when it is
 * destroyed or by [unbindAll]. Called on the main thread.
 */
class ProcessCameraProvider private constructor(context: Context) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val cameras = manager.cameraIdList.map { id ->
        Camera(CameraInfo(id, manager.getCameraCharacteristics(id)))
    }
    private val bindings = mutableListOf<Binding>()

    /** The camera sets that can stream at once, as [CameraManager.getConcurrentCameraIds] gives them. */
    val availableConcurrentCameraInfos: List<List<CameraInfo>>
        get() = manager.concurrentCameraIds.map { ids -> cameras.filter { it.cameraInfo.cameraId in ids }.map { it.cameraInfo } }

    fun hasCamera(selector: CameraSelector): Boolean = selector.filter(cameras.map { it.cameraInfo }).isNotEmpty()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup): Camera {
        val camera = select(cameraSelector)
        bind(listOf(Binding(lifecycleOwner, camera, useCaseGroup)))
        return camera
    }

    /** Binds each config's group to its camera, all or none. */
    fun bindToLifecycle(singleCameraConfigs: List<ConcurrentCamera.SingleCameraConfig>): ConcurrentCamera {
        val requests = singleCameraConfigs.map {
            Binding(it.lifecycleOwner, select(it.cameraSelector), it.useCaseGroup)
        }
        require(requests.distinctBy { it.camera }.size == requests.size) { "one camera in two configs" }
        bind(requests)
        return ConcurrentCamera(requests.map { it.camera })
    }

    fun unbindAll() {
        bindings.toList().forEach { it.release() }
    }

    private fun select(selector: CameraSelector): Camera {
        val info = selector.filter(cameras.map { it.cameraInfo }).firstOrNull()
            ?: throw IllegalArgumentException("no camera matches the selector")
        return cameras.first { it.cameraInfo === info }
    }

    /**
     * Checks the whole request before binding any of it: the cameras in use afterwards must be
     * one camera or a concurrent set, no use case may be bound to another camera, and every fps
     * lock must be one of its camera's AE target ranges.
     */
    private fun bind(requests: List<Binding>) {
        val inUse = (bindings + requests).map { it.camera }.distinct()
        if (inUse.size > 1) {
            val ids = inUse.map { it.cameraInfo.cameraId }.toSet()
            require(manager.concurrentCameraIds.any { it.containsAll(ids) }) { "cameras $ids cannot stream at once" }
        }
        for (request in requests) {
            for (useCase in request.useCases) {
                require(useCase.camera == null || useCase.camera === request.camera) {
                    "use case bound to another camera"
                }
                val fps = useCase.captureOptions[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE] ?: continue
                require(request.camera.cameraInfo.offersFpsRange(fps)) {
                    "camera ${request.camera.cameraInfo.cameraId} has no fps range $fps"
                }
            }
        }
        val attached = mutableListOf<UseCase>()
        try {
            for (request in requests) {
                for (useCase in request.useCases) {
                    if (useCase.camera != null) continue
                    useCase.attach(request.camera, request.viewPort)
                    attached += useCase
                }
            }
        } catch (e: IllegalArgumentException) {
            attached.forEach { it.detach() }
            throw e
        }
        for (request in requests) {
            bindings += request
            request.owner.lifecycle.addObserver(request)
        }
    }

    /** One camera's group bound for one owner; it follows the owner's lifecycle. */
    private inner class Binding(
        val owner: LifecycleOwner,
        val camera: Camera,
        group: UseCaseGroup,
    ) : LifecycleEventObserver {
        val useCases = group.useCases
        val viewPort = group.viewPort

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                release()
                return
            }
            val on = event.targetState.isAtLeast(Lifecycle.State.RESUMED)
            useCases.forEach { if (it.camera === camera) it.stream(on) }
        }

        fun release() {
            owner.lifecycle.removeObserver(this)
            useCases.forEach { if (it.camera === camera) it.detach() }
            bindings.remove(this)
        }
    }

    companion object {
        /** A future already completed with a new provider, or failed with what making it threw. */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { completer ->
                completer.set(ProcessCameraProvider(context))
                "ProcessCameraProvider"
            }
    }
}
