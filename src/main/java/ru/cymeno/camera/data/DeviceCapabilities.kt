package ru.cymeno.camera.data

import ru.cymeno.camera.domain.FpsSpan
import ru.cymeno.camera.domain.LensFacing
import ru.cymeno.camera.domain.ResolutionOption

/**
 * What the phone's cameras and encoders offer: at most one profile a facing. An empty list means
 * no camera could be read.
 */
data class DeviceCapabilities(
    val lenses: List<LensProfile>,
    val hevcHardware: Boolean,
)

/**
 * One lens's offered resolutions and frame rates. fpsSpans keeps the raw auto-exposure ranges, so a
 * bind can check whether a rate can be locked exactly.
 */
data class LensProfile(
    val facing: LensFacing,
    val resolutions: Set<ResolutionOption>,
    val frameRates: Set<Int>,
    val fpsSpans: List<FpsSpan>,
)
