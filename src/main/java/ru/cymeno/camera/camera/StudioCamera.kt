/*
 * Binds CameraX use cases to a lifecycle owner in one of two modes: one front or back camera, or a
 * back and front pair running at the same time. In both modes each attempt builds a preview, an
 * optional YUV analysis stream and a shared crop viewport. If an attempt throws, the next one
 * drops the fps lock and then analysis; concurrent binding also steps down the capture size. A
 * successful attempt stores its use cases and camera in fields, which updateRotation,
 * detachSurface and unbind then act on. findConcurrentPair yields a back and front CameraInfo,
 * which can serve as bindConcurrent's mainInfo and insetInfo.
 */
package ru.cymeno.camera.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ConcurrentCamera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import ru.cymeno.camera.domain.AspectMode
import ru.cymeno.camera.domain.LensFacing
import ru.cymeno.camera.domain.SizeWh

class StudioCamera {
    /**
     * Main preview use case from the last successful bind; null before any bind and after unbind.
     */
    private var preview: Preview? = null
    /**
     * Assigned only by a successful concurrent bind.
     */
    private var insetPreview: Preview? = null
    /**
     * In concurrent mode this holds only the main camera's analysis, so the inset analysis gets no
     * later rotation updates.
     */
    private var analysis: ImageAnalysis? = null
    /**
     * Readable from outside but assigned only here; after a concurrent bind it is whichever camera
     * the ConcurrentCamera lists first.
     */
    var camera: Camera? = null
        private set

    /**
     * Binds one camera, trying at most three configurations in order of decreasing demand and
     * returning the first that binds. For example, fpsLock=30 with analysis gives (30 fps,
     * analysis), then (no lock, analysis), then (no lock, preview only).
     */
    fun bind(
        provider: ProcessCameraProvider,
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView?,
        facing: LensFacing,
        aspect: AspectMode,
        size: SizeWh,
        fpsLock: Int?,
        withAnalysis: Boolean,
        rotation: Int,
        analyzer: ImageAnalysis.Analyzer,
        analysisExecutor: Executor
    ): BindResult {
        // Any facing other than FRONT selects the default back camera.
        val selector = if (facing == LensFacing.FRONT) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }

        // Returns failure without unbinding anything, so an existing binding stays in place.
        if (!provider.hasCamera(selector)) return BindResult(false, false, null)

        // Fall back step by step: drop the fps lock, then drop analysis.
        val fullAttempt = tryBind(
            provider = provider,
            lifecycleOwner = lifecycleOwner,
            previewView = previewView,
            selector = selector,
            aspect = aspect,
            size = size,
            fpsLock = fpsLock,
            withAnalysis = withAnalysis,
            rotation = rotation,
            analyzer = analyzer,
            analysisExecutor = analysisExecutor
        )
        if (fullAttempt.ok) return fullAttempt

        // With no fps lock this retry would repeat the first attempt, so it is skipped.
        if (fpsLock != null) {
            val fpsAttempt = tryBind(
                provider = provider,
                lifecycleOwner = lifecycleOwner,
                previewView = previewView,
                selector = selector,
                aspect = aspect,
                size = size,
                fpsLock = null,
                withAnalysis = withAnalysis,
                rotation = rotation,
                analyzer = analyzer,
                analysisExecutor = analysisExecutor
            )
            if (fpsAttempt.ok) return fpsAttempt
        }

        // Without analysis the no-fps retry above was already the last option, so nothing more is
        // tried.
        if (withAnalysis) {
            // The last retry drops both the fps lock and analysis, as bindConcurrent's does.
            val previewOnly = tryBind(
                provider = provider,
                lifecycleOwner = lifecycleOwner,
                previewView = previewView,
                selector = selector,
                aspect = aspect,
                size = size,
                fpsLock = null,
                withAnalysis = false,
                rotation = rotation,
                analyzer = analyzer,
                analysisExecutor = analysisExecutor
            )
            if (previewOnly.ok) return previewOnly
        }

        return BindResult(false, false, null)
    }

    /**
     * Pushes a new display rotation to the live use cases; before any bind or after unbind the
     * fields are null and this does nothing.
     */
    fun updateRotation(rotation: Int) {
        preview?.targetRotation = rotation
        insetPreview?.targetRotation = rotation
        analysis?.targetRotation = rotation
    }

    /**
     * Stops frames going to the views while the use cases stay bound.
     */
    fun detachSurface() {
        preview?.setSurfaceProvider(null)
        insetPreview?.setSurfaceProvider(null)
    }

    /**
     * References are cleared even when provider is null; only the camera binding then stays.
     */
    fun unbind(provider: ProcessCameraProvider?) {
        preview = null
        insetPreview = null
        analysis = null
        camera = null
        provider?.unbindAll()
    }

    /**
     * Looks for the first group of cameras that can run at the same time and contains both a back
     * and a front lens. A failed query is logged and yields null, as does a device where no group
     * holds both.
     */
    fun findConcurrentPair(provider: ProcessCameraProvider): ConcurrentPair? {
        val groups = try {
            provider.availableConcurrentCameraInfos
        } catch (e: Exception) {
            Log.w(TAG, "concurrent query", e)
            return null
        }

        for (group in groups) {
            var back: CameraInfo? = null
            var front: CameraInfo? = null
            for (info in group) {
                // A camera whose lens facing can't be read counts as null and is ignored, as are
                // lens values other than back and front.
                val lens = try {
                    Camera2CameraInfo.from(info).getCameraCharacteristic(CameraCharacteristics.LENS_FACING)
                } catch (_: Exception) {
                    null
                }
                when (lens) {
                    // If a group has two back lenses, the later one replaces the earlier.
                    CameraCharacteristics.LENS_FACING_BACK -> back = info
                    CameraCharacteristics.LENS_FACING_FRONT -> front = info
                }
            }
            if (back != null && front != null) return ConcurrentPair(back, front)
        }
        return null
    }

    /**
     * Binds mainInfo and insetInfo together. For each candidate size it tries full settings, then
     * no fps lock, then no lock and no analysis, and returns the first success. A 1920x1080
     * request gives four candidate sizes and at most twelve attempts. A 1280x720 request gives
     * three sizes, because the duplicate is removed.
     */
    fun bindConcurrent(
        provider: ProcessCameraProvider,
        lifecycleOwner: LifecycleOwner,
        mainView: PreviewView?,
        insetView: PreviewView?,
        mainInfo: CameraInfo,
        insetInfo: CameraInfo,
        aspect: AspectMode,
        size: SizeWh,
        fpsLock: Int?,
        withAnalysis: Boolean,
        rotation: Int,
        mainAnalyzer: ImageAnalysis.Analyzer,
        insetAnalyzer: ImageAnalysis.Analyzer,
        analysisExecutor: Executor
    ): BindResult {
        // Requested size first, then smaller fallbacks, without duplicates.
        val candidates = listOf(size, SizeWh(1280, 720), SizeWh(960, 540), SizeWh(640, 360))
            .distinctBy { it.width to it.height }

        // Returned when every attempt fails. tryConcurrent reports any failure as the same
        // all-false result, so this is always a failure.
        var last = BindResult(false, false, null)
        for (candidate in candidates) {
            val full = tryConcurrent(
                provider, lifecycleOwner, mainView, insetView, mainInfo, insetInfo,
                aspect, candidate, fpsLock, withAnalysis, rotation,
                mainAnalyzer, insetAnalyzer, analysisExecutor
            )
            if (full.ok) return full
            last = full

            // Skipped when there is no lock, because it would repeat the attempt above.
            if (fpsLock != null) {
                val noFps = tryConcurrent(
                    provider, lifecycleOwner, mainView, insetView, mainInfo, insetInfo,
                    aspect, candidate, null, withAnalysis, rotation,
                    mainAnalyzer, insetAnalyzer, analysisExecutor
                )
                if (noFps.ok) return noFps
            }

            // This retry also drops the lock, so with fpsLock=null it differs from the first
            // attempt only in leaving out analysis.
            if (withAnalysis) {
                val noAnalysis = tryConcurrent(
                    provider, lifecycleOwner, mainView, insetView, mainInfo, insetInfo,
                    aspect, candidate, null, false, rotation,
                    mainAnalyzer, insetAnalyzer, analysisExecutor
                )
                if (noAnalysis.ok) return noAnalysis
                last = noAnalysis
            }
        }
        return last
    }

    /**
     * Builds the use cases for one camera. Preview and analysis share a resolution selector and
     * rotation, and one viewport crops both to the same framing. All bindings are then replaced by
     * this group.
     */
    private fun tryBind(
        provider: ProcessCameraProvider,
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView?,
        selector: CameraSelector,
        aspect: AspectMode,
        size: SizeWh,
        fpsLock: Int?,
        withAnalysis: Boolean,
        rotation: Int,
        analyzer: ImageAnalysis.Analyzer,
        analysisExecutor: Executor
    ): BindResult {
        return try {
            // Prefers the closest supported size at or above the request, and otherwise the
            // closest one below it.
            val resolution = ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(size.width, size.height),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                    )
                )
                .build()

            val previewBuilder = Preview.Builder()
                .setResolutionSelector(resolution)
                .setTargetRotation(rotation)
            // Interop capture options must be set on the builder before build, which is why the
            // lock comes before the build call.
            fpsLock?.let { previewBuilder.lockFps(it) }
            val previewUseCase = previewBuilder.build()

            val analysisUseCase = if (withAnalysis) {
                val builder = ImageAnalysis.Builder()
                    .setResolutionSelector(resolution)
                    .setTargetRotation(rotation)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                fpsLock?.let { builder.lockFps(it) }
                // KEEP_ONLY_LATEST drops frames the analyzer hasn't reached, so a slow analyzer
                // skips frames instead of queuing them.
                builder.build().apply { setAnalyzer(analysisExecutor, analyzer) }
            } else null

            // FILL_CENTER crops every use case in the group to the aspect ratio around the centre;
            // an aspect of 4 by 3 gives Rational(4, 3).
            val viewPort = ViewPort.Builder(Rational(aspect.widthRatio, aspect.heightRatio), rotation)
                .setScaleType(ViewPort.FILL_CENTER)
                .build()

            val group = UseCaseGroup.Builder()
                .setViewPort(viewPort)
                .addUseCase(previewUseCase)
                .apply { analysisUseCase?.let { addUseCase(it) } }
                .build()

            // Any earlier binding is removed first. If bindToLifecycle then throws, no camera is
            // left bound while the fields keep their old values.
            provider.unbindAll()
            val cam = provider.bindToLifecycle(lifecycleOwner, selector, group)

            // The surface is attached only after binding succeeds; with no view, the preview binds
            // but has nowhere to draw.
            previewView?.let { previewUseCase.setSurfaceProvider(it.surfaceProvider) }
            preview = previewUseCase
            analysis = analysisUseCase
            camera = cam
            // The second flag reports whether analysis was bound, so the caller can tell a
            // preview-only fallback apart.
            BindResult(true, analysisUseCase != null, cam)
        } catch (e: Exception) {
            // The exception is swallowed so that the caller's fallback can try the next
            // configuration.
            Log.w(TAG, "bind failed analysis=$withAnalysis fps=$fpsLock", e)
            BindResult(false, false, null)
        }
    }

    private fun tryConcurrent(
        provider: ProcessCameraProvider,
        lifecycleOwner: LifecycleOwner,
        mainView: PreviewView?,
        insetView: PreviewView?,
        mainInfo: CameraInfo,
        insetInfo: CameraInfo,
        aspect: AspectMode,
        size: SizeWh,
        fpsLock: Int?,
        withAnalysis: Boolean,
        rotation: Int,
        mainAnalyzer: ImageAnalysis.Analyzer,
        insetAnalyzer: ImageAnalysis.Analyzer,
        analysisExecutor: Executor
    ): BindResult {
        // Builds two parallel groups with the same size, rotation, fps lock and viewport, one per
        // camera, and binds them in one concurrent call.
        return try {
            val resolution = resolutionSelector(size)
            val viewPort = ViewPort.Builder(
                Rational(aspect.widthRatio, aspect.heightRatio), rotation
            ).setScaleType(ViewPort.FILL_CENTER).build()

            val mainPreview = previewUseCase(resolution, rotation, fpsLock)
            // Each camera gets its own Preview instance, because a CameraX use case can be bound
            // to only one camera.
            val insetPreviewUseCase = previewUseCase(resolution, rotation, fpsLock)

            val mainAnalysis = if (withAnalysis) {
                analysisUseCase(resolution, rotation, fpsLock, analysisExecutor, mainAnalyzer)
            } else null
            val insetAnalysis = if (withAnalysis) {
                analysisUseCase(resolution, rotation, fpsLock, analysisExecutor, insetAnalyzer)
            } else null

            val mainGroup = UseCaseGroup.Builder()
                .setViewPort(viewPort)
                .addUseCase(mainPreview)
                .apply { mainAnalysis?.let { addUseCase(it) } }
                .build()
            val insetGroup = UseCaseGroup.Builder()
                .setViewPort(viewPort)
                .addUseCase(insetPreviewUseCase)
                .apply { insetAnalysis?.let { addUseCase(it) } }
                .build()

            provider.unbindAll()
            // Both SingleCameraConfigs are bound in one call, so either both cameras start or the
            // call throws.
            val concurrent = provider.bindToLifecycle(
                listOf(
                    ConcurrentCamera.SingleCameraConfig(selectorFor(mainInfo), mainGroup, lifecycleOwner),
                    ConcurrentCamera.SingleCameraConfig(selectorFor(insetInfo), insetGroup, lifecycleOwner)
                )
            )

            mainView?.let { mainPreview.setSurfaceProvider(it.surfaceProvider) }
            insetView?.let { insetPreviewUseCase.setSurfaceProvider(it.surfaceProvider) }

            preview = mainPreview
            insetPreview = insetPreviewUseCase
            analysis = mainAnalysis
            camera = concurrent.cameras.firstOrNull()
            // Analysis is reported only when both cameras got an analysis use case.
            BindResult(true, mainAnalysis != null && insetAnalysis != null, camera)
        } catch (e: Exception) {
            Log.w(TAG, "concurrent bind failed analysis=$withAnalysis fps=$fpsLock ${size.width}x${size.height}", e)
            BindResult(false, false, null)
        }
    }

    /**
     * Uses the same closest-higher-then-lower rule as tryBind, so single and concurrent modes pick
     * sizes alike.
     */
    private fun resolutionSelector(size: SizeWh): ResolutionSelector = ResolutionSelector.Builder()
        .setResolutionStrategy(
            ResolutionStrategy(Size(size.width, size.height), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
        ).build()

    /**
     * Builds a preview with the given selector and rotation, adding the fps lock only when one is
     * requested.
     */
    private fun previewUseCase(selector: ResolutionSelector, rotation: Int, fpsLock: Int?): Preview {
        val builder = Preview.Builder()
            .setResolutionSelector(selector)
            .setTargetRotation(rotation)
        fpsLock?.let { builder.lockFps(it) }
        return builder.build()
    }

    /**
     * Builds a latest-frame-only YUV analysis with the analyzer already attached; the optional fps
     * lock is applied before build.
     */
    private fun analysisUseCase(
        selector: ResolutionSelector,
        rotation: Int,
        fpsLock: Int?,
        executor: Executor,
        analyzer: ImageAnalysis.Analyzer
    ): ImageAnalysis {
        val builder = ImageAnalysis.Builder()
            .setResolutionSelector(selector)
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
        fpsLock?.let { builder.lockFps(it) }
        return builder.build().apply { setAnalyzer(executor, analyzer) }
    }

    // Selects exactly the camera with the given Camera2 id.
    private fun selectorFor(info: CameraInfo): CameraSelector {
        // Id lookups that throw turn into null inside the filter, so such cameras are left out
        // instead of failing the selection.
        val id = Camera2CameraInfo.from(info).cameraId
        return CameraSelector.Builder()
            .addCameraFilter { infos ->
                infos.filter { runCatching { Camera2CameraInfo.from(it).cameraId }.getOrNull() == id }
            }
            .build()
    }

    /**
     * Pins auto-exposure to a fixed range, e.g. 30 gives Range(30, 30). If binding with it throws,
     * bind and bindConcurrent retry without it.
     */
    private fun Preview.Builder.lockFps(fps: Int) {
        Camera2Interop.Extender(this)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(fps, fps))
    }

    /**
     * Does the same for analysis builders, so that both streams ask for the same fixed frame rate.
     */
    private fun ImageAnalysis.Builder.lockFps(fps: Int) {
        Camera2Interop.Extender(this)
            .setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(fps, fps))
    }

    /**
     * Tag for the warnings logged on failed queries and binds.
     */
    private companion object {
        const val TAG = "PirogovCam"
    }
}
