/*
 * Holds one immutable snapshot of what the capture screen shows: the chosen CaptureSettings, what
 * the camera offers, recording and sending status, audio meter levels and pending dialog or error
 * text. Derived getters read the active format from settings and fold three status fields into one
 * busy flag.
 */
package ru.cymeno.camera.camera

import ru.cymeno.camera.domain.AspectMode
import ru.cymeno.camera.domain.CaptureSettings
import ru.cymeno.camera.domain.CodecChoice
import ru.cymeno.camera.domain.LensFacing
import ru.cymeno.camera.domain.METER_FLOOR_DB
import ru.cymeno.camera.domain.ResolutionOption

/**
 * Every field has a default, so CaptureUiState() is a usable starting state; both audio levels
 * start at METER_FLOOR_DB, and countdown, zoomText, fatalError and the dialog fields are null when
 * absent.
 */
data class CaptureUiState(
    val settings: CaptureSettings = CaptureSettings(),
    val sourceName: String = "Acme Capture",
    val lens: LensFacing = LensFacing.BACK,
    val hasFront: Boolean = false,
    val hasBack: Boolean = false,
    val resolutions: Set<ResolutionOption> = setOf(ResolutionOption.P720, ResolutionOption.P1080),
    val frameRates: Set<Int> = setOf(24, 25, 30),
    val hevc: Boolean = false,
    val torchAvailable: Boolean = false,
    val torchOn: Boolean = false,
    val exposureIndex: Int = 0,
    val exposureMin: Int = 0,
    val exposureMax: Int = 0,
    val exposureStep: Float = 1f / 6f,
    val recording: Boolean = false,
    val elapsedMs: Long = 0L,
    val countdown: Int? = null,
    val sending: Boolean = false,
    val connections: Int = 0,
    val program: Boolean = false,
    val previewTally: Boolean = false,
    val audioDbfs: Float = METER_FLOOR_DB,
    val audioPeakDbfs: Float = METER_FLOOR_DB,
    val pipSupported: Boolean = false,
    val pipLive: Boolean = false,
    val hxAvailable: Boolean = false,
    val helpPending: Boolean = false,
    val zoomText: String? = null,
    val formatLabel: String = "1080p · 25 · 16:9",
    val grid: Boolean = false,
    val fatalError: String? = null,
    val dialogTitle: String? = null,
    val dialogBody: String? = null,
    val notificationText: String = "",
) {
    /**
     * A countdown of 0 still counts as busy, because only a null countdown clears it.
     */
    val busy: Boolean get() = recording || sending || countdown != null
    /**
     * These getters always read from settings, so changing the format means copying settings;
     * formatLabel is stored separately and is not updated by them.
     */
    val activeResolution: ResolutionOption get() = settings.resolution
    val activeFps: Int get() = settings.fps
    val activeAspect: AspectMode get() = settings.aspect
    val activeCodec: CodecChoice get() = settings.codec
}
