// Stand-in for CameraX's ImageAnalysis, for running under Robolectric: synthetic YUV_420_888 frames on a timer.
package androidx.camera.core

import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * While streaming, a timer thread draws a frame at the locked rate (30 fps without a lock) and
 * hands it to the analyzer on its executor. A frame that comes while the analyzer still holds the
 * last one is dropped, so the analyzer always gets the latest.
 */
class ImageAnalysis private constructor(builder: Builder) : UseCase(builder.captureOptions.toMap(), builder.targetRotation) {
    private val resolutionSelector = builder.resolutionSelector
    @Volatile
    private var executor: Executor? = null
    @Volatile
    private var analyzer: Analyzer? = null

    private val lock = Any()
    private var size = Size(0, 0)
    private var crop = Rect()
    private var fps = 30
    private var timer: ScheduledExecutorService? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /**
     * The size is the strategy's pick among the camera's YUV_420_888 sizes (the largest without
     * one); the crop fills the view port's aspect from the centre.
     */
    override fun attach(camera: Camera, viewPort: ViewPort?) {
        val info = camera.cameraInfo
        val sizes = info.yuvSizes
        val chosen = resolutionSelector?.resolutionStrategy?.select(sizes)
            ?: sizes.maxByOrNull { it.width.toLong() * it.height }
            ?: throw IllegalArgumentException("camera ${info.cameraId} has no YUV_420_888 output")
        val fpsLock = captureOptions[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE] as Range<*>?
        synchronized(lock) {
            size = chosen
            crop = viewPort?.crop(chosen.width, chosen.height, info.rotationDegrees(viewPort.rotation))
                ?: Rect(0, 0, chosen.width, chosen.height)
            fps = fpsLock?.upper as Int? ?: 30
        }
        super.attach(camera, viewPort)
    }

    override fun stream(on: Boolean) {
        synchronized(lock) {
            if (on == (timer != null)) return
            if (!on) {
                timer?.shutdownNow()
                timer = null
                return
            }
            val info = camera?.cameraInfo ?: return
            val picture = SyntheticPicture(info, size.width, size.height)
            val started = Executors.newSingleThreadScheduledExecutor { task ->
                Thread(task, "camera-${info.cameraId}-frames").apply { isDaemon = true }
            }
            timer = started
            started.scheduleAtFixedRate({ offer(started, picture) }, 0, 1_000_000L / fps, TimeUnit.MICROSECONDS)
        }
    }

    /** One tick of [from]; does nothing once that timer is no longer the running one. */
    private fun offer(from: ScheduledExecutorService, picture: SyntheticPicture) {
        synchronized(lock) {
            val executor = executor ?: return
            val analyzer = analyzer ?: return
            val info = camera?.cameraInfo ?: return
            if (timer !== from || !picture.free.compareAndSet(true, false)) return
            picture.draw()
            val image = ImageProxy(
                picture.width, picture.height, Rect(crop),
                ImageInfo(info.rotationDegrees(targetRotation)),
                picture.planes(),
            ) { picture.free.set(true) }
            try {
                executor.execute { analyzer.analyze(image) }
            } catch (_: RejectedExecutionException) {
                image.close()
            }
        }
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        internal val captureOptions = mutableMapOf<CaptureRequest.Key<*>, Any?>()
        internal var targetRotation = Surface.ROTATION_0
        internal var resolutionSelector: ResolutionSelector? = null

        fun setResolutionSelector(selector: ResolutionSelector): Builder = apply { resolutionSelector = selector }

        fun setTargetRotation(rotation: Int): Builder = apply { targetRotation = rotation }

        /** Only [STRATEGY_KEEP_ONLY_LATEST] is offered. */
        fun setBackpressureStrategy(strategy: Int): Builder = apply {
            require(strategy == STRATEGY_KEEP_ONLY_LATEST) { "backpressure strategy $strategy" }
        }

        /** Only [OUTPUT_IMAGE_FORMAT_YUV_420_888] is offered. */
        fun setOutputImageFormat(format: Int): Builder = apply {
            require(format == OUTPUT_IMAGE_FORMAT_YUV_420_888) { "output format $format" }
        }

        fun build(): ImageAnalysis = ImageAnalysis(this)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
    }
}
