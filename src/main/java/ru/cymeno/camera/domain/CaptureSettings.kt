package ru.cymeno.camera.domain

/** Настройки захвата. */
data class CaptureSettings(
    val resolution: ResolutionOption = ResolutionOption.P1080,
    val fps: Int = 25,
    val aspect: AspectMode = AspectMode.R16x9,
    val grid: Boolean = false,
    val countdownSec: Int = 0,
    val sourceName: String = "",
    val codec: CodecChoice = CodecChoice.AUTO,
    val ndiMode: NdiMode = NdiMode.HIGH_BANDWIDTH,
    val pipEnabled: Boolean = false,
    val pipMainBack: Boolean = true,
    val pipCorner: PipCorner = PipCorner.BOTTOM_RIGHT,
    val pipSize: PipSize = PipSize.M,
)
