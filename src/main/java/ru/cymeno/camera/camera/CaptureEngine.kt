/*
 * Turns user actions on the capture screen into camera binds through StudioCamera and into file or
 * send sessions through StudioPipeline, and turns the results into one CaptureUiState for the UI.
 * Capabilities and saved settings load off the main thread first, and until then no bind runs.
 * Every change ends in publish(), which rebuilds the whole state from the raw fields below;
 * one-off texts go out on messages. Binding happens asynchronously in ensureBound(), where a
 * generation counter lets only the newest request apply its result. The engine moves its own
 * lifecycle between CREATED and RESUMED, so a recording or a send can keep the camera running
 * after the UI is hidden.
 */
package ru.cymeno.camera.camera

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import ru.cymeno.camera.R
import ru.cymeno.camera.audio.MicLevelMeter
import ru.cymeno.camera.data.CameraCapabilityLoader
import ru.cymeno.camera.data.DeviceCapabilities
import ru.cymeno.camera.data.LensProfile
import ru.cymeno.camera.data.SettingsRepository
import ru.cymeno.camera.domain.AspectMode
import ru.cymeno.camera.domain.CaptureSettings
import ru.cymeno.camera.domain.CodecChoice
import ru.cymeno.camera.domain.LensFacing
import ru.cymeno.camera.domain.METER_FLOOR_DB
import ru.cymeno.camera.domain.NdiMode
import ru.cymeno.camera.domain.PeakHold
import ru.cymeno.camera.domain.PipCorner
import ru.cymeno.camera.domain.PipSize
import ru.cymeno.camera.domain.ResolutionOption
import ru.cymeno.camera.domain.canLockFrameRate
import ru.cymeno.camera.domain.effectiveSourceName
import ru.cymeno.camera.domain.formatBadge
import ru.cymeno.camera.domain.formatElapsed
import ru.cymeno.camera.domain.receiversLabel
import ru.cymeno.camera.domain.resolveSelection
import ru.cymeno.camera.domain.stepPeak
import ru.cymeno.camera.domain.targetSize
import ru.cymeno.camera.ndi.NativeNdi
import ru.cymeno.camera.ndisend.NdiDiscoveryAnchor
import ru.cymeno.camera.ndisend.NdiVendor
import ru.cymeno.camera.service.StudioCaptureService
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The shared source of everything the UI shows. It drives its own
 * [LifecycleRegistry], so the camera can stay bound while a recording or a
 * send runs with the controls screen gone.
 */
class CaptureEngine(private val app: Application) : LifecycleOwner {

    /**
     * Every bind passes this@CaptureEngine as the lifecycle owner, so this registry's state
     * decides whether the bound camera runs: CREATED stops it, RESUMED runs it.
     */
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    /**
     * Main.immediate keeps all launched bookkeeping on the main thread, and runs it at once when
     * already there. SupervisorJob keeps one failing child, such as a bind, from cancelling the
     * tick loop or the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val repository = SettingsRepository(app)
    private val studioCamera = StudioCamera()
    /**
     * Both analyzers are handed this one executor, so main and inset frames reach the pipeline one
     * at a time on the same thread.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    /**
     * The pipeline reports link, level, size, save and message events back through
     * PipelineCallbacks.
     */
    private val pipeline = StudioPipeline(app, PipelineCallbacks())

    /**
     * publish() replaces this value whole and never edits it in place.
     */
    private val _state = MutableStateFlow(CaptureUiState())
    val state: StateFlow<CaptureUiState> = _state.asStateFlow()

    /**
     * With no replay, a message sent while nobody collects is lost. The extra buffer of 8 lets
     * tryEmit succeed without suspending while a slow collector catches up.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    // --- raw inputs ------------------------------------------------------

    private var settings: CaptureSettings = CaptureSettings()
    /**
     * This is only a placeholder until loading ends. With no lenses, profile() returns null for
     * every facing.
     */
    private var capabilities: DeviceCapabilities = DeviceCapabilities(emptyList(), false)
    /**
     * Volatile because the analyzer reads it on the analysis executor thread.
     */
    @Volatile
    private var lens: LensFacing = LensFacing.BACK
    private var torchOn = false
    /**
     * These exposure fields are filled by readCameraInfo after each successful bind. Until then
     * the range is 0..0, so setExposure clamps any index to 0.
     */
    private var exposureIndex = 0
    private var exposureMin = 0
    private var exposureMax = 0
    /**
     * This is also the fallback when the camera reports a step that is not positive.
     */
    private var exposureStep = 1f / 6f
    /** Whether this phone can run two cameras at once. */
    private var pipSupported = false
    /** Whether picture-in-picture is currently live (vs the single-camera fallback). */
    private var pipLive = false
    /**
     * Written by the preview meter callback and by the pipeline's onLevel, and read by publish on
     * main.
     */
    @Volatile
    private var level = METER_FLOOR_DB
    /**
     * Peak-hold state. stepPeak advances it with every new level and a timestamp.
     */
    private var peak = PeakHold()
    /**
     * tick() clears the zoom label once more than 1200 ms have passed since zoomShownAt.
     */
    private var zoomText: String? = null
    private var zoomShownAt = 0L

    /**
     * Set only after beginFile has reported success, in afterLaunchRecording.
     */
    private var recording = false
    private var previewView: PreviewView? = null
    /**
     * This is the encoded size reported by onVideoSize. publish labels the format from it only
     * while recording or sending.
     */
    private var actualWidth = 0
    private var actualHeight = 0

    /**
     * The tally fields come from onLink. Stopping a send or calling stopAll resets all three.
     */
    @Volatile
    private var connections = 0
    @Volatile
    private var program = false
    @Volatile
    private var previewTally = false

    // --- bookkeeping -----------------------------------------------------

    /** The level meter that reads WITHOUT an encoder — idle and preview only. */
    private val previewMeter = MicLevelMeter { dbfs ->
        level = dbfs
        // Each reading advances the peak hold using the time since boot, so a pause in the wall
        // clock has no effect on it.
        peak = stepPeak(peak, dbfs, SystemClock.elapsedRealtime())
    }

    /**
     * Incremented by each ensureBound call. A bind coroutine that finds the counter changed drops
     * its result.
     */
    private var bindGeneration = 0
    private var recordStartedAt = 0L

    /** Set once the capabilities and settings have loaded. */
    private var loaded = false

    /** Whether the controls screen is visible. */
    private var uiVisible = false

    /** Dialog content; null when none. */
    private var dialogTitle: String? = null
    private var dialogBody: String? = null

    /**
     * Set when getting the provider, finding a lens profile or binding fails. A later successful
     * bind clears it.
     */
    private var fatal: String? = null

    /** Pending countdown job and its remaining seconds. */
    private var countdownJob: Job? = null
    /**
     * Counts down from settings.countdownSec to 1. It is null when no countdown is running.
     */
    private var countdown: Int? = null

    /**
     * Cached by cameraProvider() after the first successful lookup.
     */
    private var provider: ProcessCameraProvider? = null

    /**
     * Runs on analysisExecutor. The finally block closes every frame, even when the pipeline
     * throws; CameraX delivers no further frames while one stays open.
     */
    private val analyzer = ImageAnalysis.Analyzer { image ->
        try {
            // Mirror when the main picture comes from the front camera.
            val pip = activePip
            // With PiP live, the main picture is the front camera exactly when the inset is not.
            // For example, pipMainBack = false gives insetIsFront = false, so mirror = true.
            // Without PiP, only the front lens mirrors.
            val mirror = if (pip != null) !insetIsFront else lens == LensFacing.FRONT
            pipeline.setMirror(mirror)
            pipeline.onCameraFrame(image, mirror, activePip)
        } catch (e: Exception) {
            Log.e(TAG, "frame", e)
        } finally {
            image.close()
        }
    }

    /**
     * Inset frames go to their own pipeline entry. The same rule applies: close in finally.
     */
    private val insetAnalyzer = ImageAnalysis.Analyzer { image ->
        try {
            pipeline.onInsetFrame(image, insetIsFront)
        } catch (e: Exception) {
            Log.e(TAG, "inset", e)
        } finally {
            image.close()
        }
    }

    init {
        // Starting at CREATED keeps the camera idle until onUiVisible or a bind moves the registry
        // to RESUMED.
        registry.currentState = Lifecycle.State.CREATED
        scope.launch {
            // Loading runs on Default. The fields are written back on the main scope, where the
            // rest of the engine reads them.
            val loadedPair = withContext(Dispatchers.Default) {
                loadCapabilitiesAndSettings()
            }
            capabilities = loadedPair.first
            settings = loadedPair.second
            // The help flag is read here, on the main scope, right after the load finishes.
            helpPending = !repository.helpSeen()
            // Phones without a back camera start on the front one.
            if (profile(LensFacing.BACK) == null && profile(LensFacing.FRONT) != null) {
                // Only when there is no back profile but there is a front one. With neither, the
                // lens stays BACK and ensureBound later reports no_camera.
                lens = LensFacing.FRONT
            }
            // Until this flag is set, ensureBound and tick's publish do nothing, and attachPreview
            // and onUiVisible skip binding.
            loaded = true
            publish()
            // onUiVisible skips the bind while loaded is false, so a UI that appeared during
            // loading is bound here instead.
            if (uiVisible) ensureBound()
        }
        // Refreshes the zoom label, the send status and the published state.
        scope.launch {
            while (isActive) {
                delay(200)
                // The tick also publishes, so the elapsed time and the values that callbacks write
                // without publishing reach the UI within 200 ms.
                tick()
            }
        }
    }

    private suspend fun loadCapabilitiesAndSettings(): Pair<DeviceCapabilities, CaptureSettings> {
        // The hardware HEVC check is passed to the loader, which stores it in the capabilities
        // that publish reports as hevc.
        val hevc = CodecSupport.hasHardware(CodecSupport.HEVC)
        val capabilities = CameraCapabilityLoader(app).load(hevc)
        val settings = repository.load()
        return capabilities to settings
    }

    fun attachPreview(view: PreviewView) {
        previewView = view
        // Binds only when something needs the camera: the visible UI, a recording or a send.
        if (loaded && (uiVisible || recording || pipeline.sending)) ensureBound()
    }

    fun detachPreview() {
        // A second detach does nothing.
        if (previewView == null) return
        previewView = null
        // Keep capturing, drop only the viewfinder.
        studioCamera.detachSurface()
    }

    /** Called when the controls screen becomes interactive. */
    fun onUiVisible() {
        uiVisible = true
        // RESUMED is set even before loading ends, but no bind happens until then.
        if (registry.currentState != Lifecycle.State.RESUMED) {
            registry.currentState = Lifecycle.State.RESUMED
        }
        // Starts the preview meter if nothing else is using the audio and RECORD_AUDIO is granted.
        refreshMeter()
        if (loaded) ensureBound()
    }

    /** Called when the controls screen goes away. */
    fun onUiHidden() {
        uiVisible = false
        // The mic meter only needs to run when someone is looking at it;
        // keeping it up off-screen would hold the microphone for nothing.
        if (!recording && !pipeline.sending) previewMeter.stop()
        // A pending countdown also keeps the camera bound, so the recording can still start on the
        // bound camera when the countdown ends.
        if (!recording && !pipeline.sending && countdownJob == null) {
            studioCamera.unbind(provider)
            if (registry.currentState != Lifecycle.State.CREATED) {
                registry.currentState = Lifecycle.State.CREATED
            }
        }
        // While recording or sending the camera stays bound with no surface
        // attached — the frames still feed the pipeline.
    }

    /**
     * The UI bridges display rotation in here. While a recording is running
     * the camera is not re-bound; the orientation stays frozen until the
     * recording ends.
     */
    fun updateRotation() {
        // During a send, ensureBound still runs, but it reuses frozenRotation, so the orientation
        // does not change.
        if (recording) return
        ensureBound()
    }

    // --- user actions ----------------------------------------------------

    /** Start, stop — or cancel the countdown — from the one big button. */
    fun onRecordPressed() {
        if (recording) {
            recording = false
            // Cleared before ensureBound, so the rebind below picks up the current display
            // rotation. A send still running keeps it frozen.
            if (!pipeline.sending) frozenRotation = null
            // The file is closed before the rebind, and the service stops only if no send is still
            // running.
            pipeline.endFile()
            stopServiceIfIdle()
            // Rebinds so that the analysis stream is dropped when no send needs it any more.
            ensureBound()
            // refreshMeter does nothing while pipeline.consumingAudio is true, so it is checked
            // again 600 ms later instead of right away.
            scope.launch { delay(600); refreshMeter() }
            publish()
            return
        }
        // A press during the countdown cancels it. Cancelling stops runCountdown at its delay,
        // before launchRecording.
        if (countdownJob != null) {
            countdownJob?.cancel()
            countdownJob = null
            countdown = null
            publish()
            return
        }
        val seconds = settings.countdownSec
        // A value of 0 or less starts at once. For example, 3 shows 3, 2 and 1, one second apart,
        // and then starts.
        if (seconds <= 0) {
            previewMeter.stop()
            launchRecording()
        } else {
            countdownJob = scope.launch { runCountdown(seconds) }
        }
    }

    private suspend fun runCountdown(seconds: Int) {
        // Each step publishes first, so the UI shows the number for the whole second.
        for (i in seconds downTo 1) {
            countdown = i
            publish()
            delay(1000)
        }
        countdown = null
        countdownJob = null
        // Stops the meter just as the immediate path does, before the file begins.
        previewMeter.stop()
        launchRecording()
    }

    /** Rotation locked when a recording starts. */
    private var frozenRotation: Int? = null

    private fun launchRecording() {
        // The selection is resolved on main from the current lens's lists before the work moves to
        // Default.
        val active = activeSettings()
        val hevc = pipeline.prefersHevc(settings.codec)
        // The rotation is frozen before beginFile, so the rebind after a successful start uses it
        // too.
        frozenRotation = currentRotation()
        scope.launch(Dispatchers.Default) {
            // beginFile can block, so it runs on Default. The result is applied back on Main.
            val ok = pipeline.beginFile(active.fps, hevc)
            withContext(Dispatchers.Main) {
                afterLaunchRecording(ok)
            }
        }
    }

    private fun afterLaunchRecording(ok: Boolean) {
        if (!ok) {
            // A failed start clears the frozen rotation, starts no service and gives the meter
            // its microphone back.
            frozenRotation = null
            refreshMeter()
            publish()
            return
        }
        // recording becomes true only here, so a failed start never shows as recording.
        recording = true
        recordStartedAt = SystemClock.elapsedRealtime()
        startService()
        // Rebinds with engageAnalysis now true, which attaches the stream the encoder reads.
        ensureBound()
        publish()
    }

    fun onNdiPressed() {
        if (pipeline.sending) {
            pipeline.endSend()
            connections = 0
            program = false
            previewTally = false
            // A recording that is still running keeps the rotation it froze.
            if (!recording) frozenRotation = null
            stopServiceIfIdle()
            ensureBound()
            scope.launch { delay(600); refreshMeter() }
            publish()
            return
        }
        val hx = settings.ndiMode == NdiMode.HX
        // HX mode needs pipeline.hxAvailable, and the other mode needs the native SDK compiled in.
        // If the chosen mode lacks it, a dialog opens and nothing starts.
        if (hx && !pipeline.hxAvailable) {
            dialogTitle = app.getString(R.string.ndi_hx)
            dialogBody = app.getString(R.string.ndi_hx_missing)
            publish()
            return
        }
        if (!hx && !NativeNdi.sdkCompiledIn()) {
            dialogTitle = app.getString(R.string.ndi_stub_title)
            dialogBody = app.getString(R.string.ndi_stub_body)
            publish()
            return
        }
        NdiDiscoveryAnchor.hold(app)
        // Not being on Wi-Fi or Ethernet only adds a hint. The send still starts.
        if (!isOnWifi()) {
            _messages.tryEmit(app.getString(R.string.wifi_hint))
        }
        if (hx) {
            // In HX mode this message is emitted only when configJson() returns null. In the other
            // mode a warning is always emitted.
            if (NdiVendor.configJson() == null) {
                _messages.tryEmit(app.getString(R.string.ndi_hx_started))
            }
        } else {
            _messages.tryEmit(app.getString(R.string.ndi_hb_warning))
        }

        previewMeter.stop()
        val active = activeSettings()
        // An empty or unusable source name falls back to Build.MODEL, through effectiveSourceName,
        // and to "Android" if that is null.
        val name = effectiveSourceName(settings.sourceName, Build.MODEL ?: "Android")
        val hevc = pipeline.prefersHevcForSend(settings.codec, hx)
        scope.launch(Dispatchers.Default) {
            val ok = pipeline.beginSend(name, active.fps, hevc, hx)
            withContext(Dispatchers.Main) {
                if (ok) {
                    // The rotation is frozen only if a recording has not frozen it already.
                    if (frozenRotation == null) frozenRotation = currentRotation()
                }
                onNdiResult(ok, hx)
            }
        }
    }

    private fun onNdiResult(ok: Boolean, hxMode: Boolean) {
        // On failure no service is started and the meter is offered the microphone again. The
        // dialog names the mode, and in HX mode it includes pipeline.hxFailure().
        if (!ok) {
            dialogTitle = if (hxMode) app.getString(R.string.ndi_hx) else "NDI®"
            dialogBody = if (hxMode) {
                app.getString(R.string.ndi_hx_failed, pipeline.hxFailure())
            } else {
                app.getString(R.string.ndi_init_failed)
            }
            refreshMeter()
            publish()
            return
        }
        // On success this follows the same order as a recording: start the service, rebind with
        // analysis engaged, publish.
        startService()
        ensureBound()
        publish()
    }

    fun dismissDialog() {
        dialogTitle = null
        dialogBody = null
        publish()
    }

    /**
     * Set at load time from repository.helpSeen() and cleared only by dismissHelp.
     */
    private var helpPending = false

    fun dismissHelp() {
        helpPending = false
        // Persisted on IO, while the flag is cleared on main at once, so the UI hides the help
        // right away.
        scope.launch(Dispatchers.IO) { repository.markHelpSeen() }
        publish()
    }

    /** Stops recording, sending and any countdown. */
    fun stopAll() {
        // Main-side flags are cleared at once. The pipeline stops on Default, and only after that
        // does applyStopAll reset the tallies and the binding.
        countdownJob?.cancel()
        countdownJob = null
        countdown = null
        recording = false
        frozenRotation = null
        scope.launch(Dispatchers.Default) {
            pipeline.stopAll()
            withContext(Dispatchers.Main) {
                applyStopAll()
            }
        }
    }

    private fun applyStopAll() {
        connections = 0
        program = false
        previewTally = false
        stopServiceIfIdle()
        // With the UI hidden, nothing needs the camera any more, so it is unbound and the
        // lifecycle drops back to CREATED.
        if (uiVisible) {
            ensureBound()
        } else {
            studioCamera.unbind(provider)
            if (registry.currentState != Lifecycle.State.CREATED) {
                registry.currentState = Lifecycle.State.CREATED
            }
        }
        publish()
    }

    fun switchCamera() {
        if (recording) return // never switch while writing a file
        // With PiP on, a switch flips pipMainBack and rebinds, which swaps the roles of the two
        // cameras instead of changing lens.
        if (settings.pipEnabled && pipSupported) {
            // With picture-in-picture on, "switch camera" means "swap which
            // one fills the screen" — the two streams keep running, only
            // their layers swap.
            updateSettings(settings.copy(pipMainBack = !settings.pipMainBack), rebind = true)
            return
        }
        val next = if (lens == LensFacing.BACK) LensFacing.FRONT else LensFacing.BACK
        // There is no switch when the other facing has no profile, for example on a phone with a
        // single camera.
        if (profile(next) == null) return
        lens = next
        // torchOn is reset so the state does not report a torch as lit on the newly bound camera.
        torchOn = false
        ensureBound()
        publish()
    }

    fun toggleTorch() {
        val cam = studioCamera.camera ?: return
        // torchAvailable comes from the bound camera's hasFlashUnit in readCameraInfo.
        if (!torchAvailable) return
        torchOn = !torchOn
        cam.cameraControl.enableTorch(torchOn)
        publish()
    }

    fun setExposure(index: Int) {
        val cam = studioCamera.camera ?: return
        // For example, with a range of -12..12, a request for 20 sets 12, and that clamped index
        // is what gets stored and published.
        val clamped = index.coerceIn(exposureMin, exposureMax)
        cam.cameraControl.setExposureCompensationIndex(clamped)
        exposureIndex = clamped
        publish()
    }

    fun focus(view: PreviewView, x: Float, y: Float) {
        val cam = studioCamera.camera ?: return
        val point = view.meteringPointFactory.createPoint(x, y)
        val action = FocusMeteringAction.Builder(
            point,
            FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE or
                FocusMeteringAction.FLAG_AWB,
        )
            .setAutoCancelDuration(8, TimeUnit.SECONDS)
            .build()
        cam.cameraControl.startFocusAndMetering(action)
    }

    fun pinch(factor: Float) {
        val cam = studioCamera.camera ?: return
        // The zoom state can be null before the camera reports one. The gesture is then ignored.
        val zoom = cam.cameraInfo.zoomState.value ?: return
        val next = (zoom.zoomRatio * factor)
            .coerceIn(zoom.minZoomRatio, zoom.maxZoomRatio)
        cam.cameraControl.setZoomRatio(next)
        zoomText = String.format(Locale.US, "%.1f×", next)
        zoomShownAt = SystemClock.elapsedRealtime()
        publish()
    }

    // --- setting changes -------------------------------------------------

    fun setResolution(option: ResolutionOption) {
        // Resolution, fps, aspect, codec and the send mode cannot change while recording or
        // sending. The running session keeps its parameters, and a rebind would change the stream
        // under it.
        if (recording || pipeline.sending) return
        updateSettings(settings.copy(resolution = option), rebind = true)
    }

    fun setFps(fps: Int) {
        if (recording || pipeline.sending) return
        updateSettings(settings.copy(fps = fps), rebind = true)
    }

    fun setAspect(aspect: AspectMode) {
        if (recording || pipeline.sending) return
        updateSettings(settings.copy(aspect = aspect), rebind = true)
    }

    fun setCodec(codec: CodecChoice) {
        if (recording || pipeline.sending) return
        // The codec is read only when a file or a send starts, so no rebind is needed.
        updateSettings(settings.copy(codec = codec), rebind = false)
    }

    fun setGrid(enabled: Boolean) {
        updateSettings(settings.copy(grid = enabled), rebind = false)
    }

    fun setCountdown(seconds: Int) {
        updateSettings(settings.copy(countdownSec = seconds), rebind = false)
    }

    fun setSourceName(name: String) {
        // The name is cut to 64 characters before it is saved.
        updateSettings(settings.copy(sourceName = name.take(64)), rebind = false)
    }

    fun setNdiMode(mode: NdiMode) {
        if (recording || pipeline.sending) return
        updateSettings(settings.copy(ndiMode = mode), rebind = false)
    }

    fun setPipEnabled(enabled: Boolean) {
        if (recording) return
        // Enabling PiP on a phone without a concurrent camera pair only opens a dialog. The
        // setting stays off.
        if (enabled && !pipSupported) {
            // The phone cannot run two cameras at once — say so and leave
            // the screen working with one camera.
            dialogTitle = app.getString(R.string.pip)
            dialogBody = app.getString(R.string.pip_unavailable)
            publish()
            return
        }
        updateSettings(settings.copy(pipEnabled = enabled), rebind = true)
    }

    fun setPipMainBack(back: Boolean) {
        if (recording) return
        updateSettings(settings.copy(pipMainBack = back), rebind = true)
    }

    fun setPipCorner(corner: PipCorner) {
        updateSettings(settings.copy(pipCorner = corner), rebind = false)
    }

    fun setPipSize(size: PipSize) {
        updateSettings(settings.copy(pipSize = size), rebind = false)
    }

    /** 720p, 25 fps, 16:9 — a lighter load for sending over Wi-Fi. */
    fun applyWifiPreset() {
        // Blocked during a session, like the separate setters. All three values change in one save
        // and one rebind.
        if (recording || pipeline.sending) return
        updateSettings(
            settings.copy(
                resolution = ResolutionOption.P720,
                fps = 25,
                aspect = AspectMode.R16x9,
            ),
            rebind = true,
        )
    }

    private fun isOnWifi(): Boolean {
        val cm = app.getSystemService(ConnectivityManager::class.java)
            ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun updateSettings(next: CaptureSettings, rebind: Boolean) {
        settings = next
        // While PiP is live, corner, size and the inset camera are pushed to the analyzers at
        // once, without waiting for a rebind.
        if (pipLive) {
            insetIsFront = next.pipMainBack
            activePip = PipRequest(next.pipCorner, next.pipSize.fraction)
        }
        // Every change is saved on IO in its own coroutine, while the in-memory copy is updated
        // synchronously.
        scope.launch(Dispatchers.IO) { repository.save(next) }
        publish()
        // Only changes that alter the bound streams ask for a rebind.
        if (rebind) ensureBound()
    }

    // --- binding ---------------------------------------------------------

    /**
     * Gives the inset a PreviewView when the controls appear, and drops it
     * again when they go away.
     */
    fun attachInset(view: PreviewView) {
        insetView = view
        // Binds only when PiP is on and something needs the camera. Without an inset view, a
        // visible UI gets the single-camera bind.
        if (loaded && settings.pipEnabled && (uiVisible || recording || pipeline.sending)) {
            ensureBound()
        }
    }

    fun detachInset() {
        // Detaching does not rebind, so the bound session stays as it is until the next
        // ensureBound.
        insetView = null
    }

    /** Stored outside [settings] because it changes WITHOUT a rebind. */
    @Volatile
    private var activePip: PipRequest? = null
    private var insetView: PreviewView? = null
    /**
     * Makes sure the PiP-unavailable dialog opens at most once per engine, whether the pair is
     * missing or the concurrent bind fails.
     */
    private var pipWarned = false

    /** Whether the inset shows the front camera. */
    @Volatile
    private var insetIsFront = true

    private fun ensureBound() {
        if (!loaded) return
        // We rebind when there is something to draw into, OR when a recording
        // (or a send) needs the analysis stream but has no surface of its own.
        if (!uiVisible && !recording && !pipeline.sending) return

        // The counter is taken before the suspend. Any later call makes this coroutine's checks
        // fail, so only the newest request applies.
        val generation = ++bindGeneration
        scope.launch {
            val camProvider = try {
                cameraProvider()
            } catch (e: Exception) {
                Log.e(TAG, "provider", e)
                fatal = app.getString(R.string.camera_failed)
                publish()
                return@launch
            }
            // A newer ensureBound started while the provider was loading, so this one gives way to
            // it.
            if (generation != bindGeneration) return@launch

            val profile = profile(lens)
            if (profile == null) {
                fatal = app.getString(R.string.no_camera)
                publish()
                return@launch
            }

            // pipSupported is recomputed from the provider on every bind. setPipEnabled and
            // switchCamera read the value from the last bind.
            pipSupported = studioCamera.findConcurrentPair(camProvider) != null
            val pair = if (settings.pipEnabled) {
                studioCamera.findConcurrentPair(camProvider)
            } else {
                null
            }
            if (settings.pipEnabled && pair == null && !pipWarned) {
                pipWarned = true
                dialogTitle = app.getString(R.string.pip)
                dialogBody = app.getString(R.string.pip_unavailable)
            }

            // With two cameras the available lists are the INTERSECTION of
            // both sensors — a combination one can do and the other cannot
            // would be picked by the clamp and silently not happen.
            val active = if (pair != null) {
                val front = profile(LensFacing.FRONT)
                val sharedFps = if (front == null) {
                    profile.frameRates
                } else {
                    profile.frameRates intersect front.frameRates
                }
                val sharedRes = if (front == null) {
                    profile.resolutions
                } else {
                    profile.resolutions intersect front.resolutions
                }
                resolveSelection(
                    settings,
                    sharedRes.ifEmpty { profile.resolutions },
                    sharedFps.ifEmpty { profile.frameRates },
                )
            } else {
                resolveSelection(settings, profile.resolutions, profile.frameRates)
            }
            val size = targetSize(active.resolution, active.aspect)
            val rotation = frozenRotation ?: currentRotation()
            // The fps is locked only when the lens's fps spans allow that exact rate. Otherwise
            // null is passed.
            val fpsLock = if (canLockFrameRate(profile.fpsSpans, active.fps)) active.fps else null
            // Analysis is the recording stream OR the live send stream; when
            // neither is running the overhead is skipped entirely.
            val engageAnalysis = recording || pipeline.sending

            // The lifecycle must be RESUMED before binding, or the bound camera would not run.
            if (registry.currentState != Lifecycle.State.RESUMED) {
                registry.currentState = Lifecycle.State.RESUMED
            }

            // The concurrent bind is tried when the UI is hidden or an inset view exists. A
            // visible UI with no inset view gets the single bind.
            val concurrent: BindResult? = if (pair != null &&
                (!uiVisible || insetView != null)
            ) {
                // pipMainBack picks which camera of the pair fills the main picture and which one
                // goes in the inset.
                val (mainInfo, insetInfo) = if (settings.pipMainBack) {
                    pair.back to pair.front
                } else {
                    pair.front to pair.back
                }
                studioCamera.bindConcurrent(
                    camProvider,
                    this@CaptureEngine,
                    if (uiVisible) previewView else null,
                    if (uiVisible) insetView else null,
                    mainInfo,
                    insetInfo,
                    active.aspect,
                    size,
                    fpsLock,
                    engageAnalysis,
                    rotation,
                    analyzer,
                    insetAnalyzer,
                    analysisExecutor,
                )
            } else {
                null
            }

            val bound: BindResult = if (concurrent != null && concurrent.ok) {
                concurrent
            } else {
                // If a concurrent bind was tried and failed, the single-lens bind is used instead,
                // with the dialog shown once.
                if (concurrent != null && !pipWarned) {
                    pipWarned = true
                    dialogTitle = app.getString(R.string.pip)
                    dialogBody = app.getString(R.string.pip_unavailable)
                }
                studioCamera.bind(
                    camProvider,
                    this@CaptureEngine,
                    if (uiVisible) previewView else null,
                    lens,
                    active.aspect,
                    size,
                    fpsLock,
                    engageAnalysis,
                    rotation,
                    analyzer,
                    analysisExecutor,
                )
            }
            // The bind has already happened, but a newer request now owns the state, so this
            // result is not applied.
            if (generation != bindGeneration) return@launch

            // PiP counts as live only when the concurrent bind succeeded and was the one used.
            pipLive = concurrent != null && concurrent.ok && bound.ok
            insetIsFront = settings.pipMainBack
            activePip = if (pipLive) {
                PipRequest(settings.pipCorner, settings.pipSize.fraction)
            } else {
                null
            }

            if (!bound.ok) {
                fatal = app.getString(R.string.camera_failed)
            } else {
                fatal = null
                // The bind succeeded but lacks the stream the session needs, so only a message is
                // sent and fatal stays cleared.
                if (engageAnalysis && !bound.encoding) {
                    // Bound, but without the stream the encoder reads from.
                    _messages.tryEmit(app.getString(R.string.encode_unavailable))
                }
                // The exposure and torch data come from whichever camera was bound last.
                readCameraInfo(bound.camera)
            }
            publish()
        }
    }

    private fun readCameraInfo(camera: Camera?) {
        camera ?: return
        val info = camera.cameraInfo ?: return
        val exposure = info.exposureState
        exposureMin = exposure.exposureCompensationRange.lower
        exposureMax = exposure.exposureCompensationRange.upper
        exposureIndex = exposure.exposureCompensationIndex
        exposureStep = exposure.exposureCompensationStep.toFloat()
            .takeIf { it > 0f } ?: (1f / 6f)
        torchAvailable = info.hasFlashUnit()
        // A camera without a flash also clears torchOn, so the UI cannot show it lit.
        if (!torchAvailable) torchOn = false
    }

    private var torchAvailable = false

    private suspend fun cameraProvider(): ProcessCameraProvider {
        // After the first lookup the cached provider is returned without suspending.
        provider?.let { return it }
        val future = ProcessCameraProvider.getInstance(app)
        // The provider future is awaited through a listener on the main executor. The result is
        // stored so later binds skip the wait.
        val created = suspendCancellableCoroutine { cont ->
            future.addListener(
                CameraProviderRunnable(cont, future),
                ContextCompat.getMainExecutor(app),
            )
        }
        provider = created
        return created
    }

    // --- ticking ---------------------------------------------------------

    private fun tick() {
        // With the 200 ms tick, the zoom label disappears between 1200 and about 1400 ms after the
        // last pinch.
        if (zoomText != null &&
            SystemClock.elapsedRealtime() - zoomShownAt > 1200
        ) {
            zoomText = null
        }
        // Polled only while sending. The link fields it updates reach the UI through the publish
        // below.
        if (pipeline.sending) pipeline.poll()
        if (loaded) publish()
    }

    private fun publish() {
        val profile = profile(lens)
        val resolutions = profile?.resolutions ?: emptySet()
        val frameRates = profile?.frameRates ?: emptySet()
        // This uses the same resolution logic as activeSettings, but always on the current lens's
        // own lists.
        val active = resolveSelection(settings, resolutions, frameRates)

        // The encoded size wins only during a session. For example, 1920×1080 has a larger side of
        // 1920, which is at least 1600, so the label is "1080p". 3840 gives "4K", and 1280 gives
        // "720p".
        val actualText = if (actualWidth > 0 && (recording || pipeline.sending)) {
            val label = when {
                maxOf(actualWidth, actualHeight) >= 3000 -> "4K"
                maxOf(actualWidth, actualHeight) >= 1600 -> "1080p"
                else -> "720p"
            }
            "$label · ${active.fps} · ${active.aspect.label}"
        } else {
            formatBadge(active.resolution, active.fps, active.aspect)
        }

        // This counts time since boot from the moment beginFile succeeded, and it is 0 when not
        // recording.
        val elapsed = if (recording) SystemClock.elapsedRealtime() - recordStartedAt else 0L
        val receivers = receiversLabel(connections)
        // The text for the foreground notification. It is empty when neither a recording nor a
        // send is running.
        val notifText = when {
            recording && pipeline.sending ->
                app.getString(R.string.notification_both, formatElapsed(elapsed), receivers)
            recording ->
                app.getString(R.string.notification_record, formatElapsed(elapsed))
            pipeline.sending -> app.getString(R.string.notification_ndi, receivers)
            else -> ""
        }

        _state.value = CaptureUiState(
            settings = settings,
            sourceName = effectiveSourceName(settings.sourceName, Build.MODEL ?: "Android"),
            lens = lens,
            hasFront = profile(LensFacing.FRONT) != null,
            hasBack = profile(LensFacing.BACK) != null,
            resolutions = profile?.resolutions ?: emptySet(),
            frameRates = profile?.frameRates ?: emptySet(),
            hevc = capabilities.hevcHardware,
            torchAvailable = torchAvailable,
            torchOn = torchOn,
            exposureIndex = exposureIndex,
            exposureMin = exposureMin,
            exposureMax = exposureMax,
            exposureStep = exposureStep,
            recording = recording,
            elapsedMs = elapsed,
            countdown = countdown,
            sending = pipeline.sending,
            connections = connections,
            program = program,
            previewTally = previewTally,
            audioDbfs = level,
            audioPeakDbfs = peak.db,
            pipSupported = pipSupported,
            pipLive = pipLive,
            hxAvailable = pipeline.hxAvailable,
            helpPending = helpPending,
            zoomText = zoomText,
            formatLabel = actualText,
            grid = settings.grid,
            fatalError = fatal,
            dialogTitle = dialogTitle,
            dialogBody = dialogBody,
            notificationText = notifText,
        )
    }

    /** The selection the active lens would receive. */
    private fun activeSettings(): CaptureSettings {
        // A lens with no profile gets empty lists, and resolveSelection decides what remains.
        val profile = profile(lens)
        return resolveSelection(
            settings,
            profile?.resolutions ?: emptySet(),
            profile?.frameRates ?: emptySet(),
        )
    }

    private fun profile(facing: LensFacing): LensProfile? =
        capabilities.lenses.firstOrNull { it.facing == facing }

    private fun currentRotation(): Int =
        previewView?.display?.rotation ?: android.view.Surface.ROTATION_0

    private fun startService() {
        val intent = Intent(app, StudioCaptureService::class.java)
        // Started after a recording or a send begins successfully, and stopped only through
        // stopServiceIfIdle.
        ContextCompat.startForegroundService(app, intent)
    }

    private fun stopServiceIfIdle() {
        // The service stays up while either a recording or a send is still running.
        if (!recording && !pipeline.sending) {
            app.stopService(Intent(app, StudioCaptureService::class.java))
        }
    }

    private fun refreshMeter() {
        // The meter starts only for a visible UI with nobody else using the audio, and only if
        // RECORD_AUDIO is granted. It is stopped whenever nothing else is using the audio.
        if (uiVisible && !pipeline.consumingAudio && !pipeline.sending && !recording) {
            if (app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            previewMeter.start()
            return
        }
        if (!pipeline.consumingAudio && !pipeline.sending && !recording) {
            previewMeter.stop()
        }
    }

    private inner class PipelineCallbacks : StudioPipeline.Listener {
        /**
         * Link and level callbacks only write fields. The 200 ms tick publishes them.
         */
        override fun onLink(connections: Int, program: Boolean, preview: Boolean) {
            this@CaptureEngine.connections = connections
            this@CaptureEngine.program = program
            this@CaptureEngine.previewTally = preview
        }

        override fun onLevel(level: Float) {
            this@CaptureEngine.level = level
            peak = stepPeak(peak, level, SystemClock.elapsedRealtime())
        }

        override fun onVideoSize(width: Int, height: Int) {
            actualWidth = width
            actualHeight = height
            // publish runs in the main scope, not on the thread that made the callback.
            scope.launch { emitVideoSize() }
        }

        override fun onSaved(name: String) {
            // The save name is sent as the formatted saved string. emit suspends until the buffer
            // has room instead of dropping the message.
            scope.launch { emitSaved(name) }
        }

        override fun onMessage(message: String) {
            scope.launch { emitMessage(message) }
        }
    }

    private suspend fun emitSaved(name: String) {
        _messages.emit(app.getString(R.string.saved, name))
    }

    private suspend fun emitMessage(message: String) {
        _messages.emit(message)
    }

    private suspend fun emitVideoSize() {
        publish()
    }

    private companion object {
        /**
         * The log tag used by the analyzers and the provider lookup.
         */
        const val TAG = "PirogovCam"
    }
}
