/*
 * The main screen: a full-screen viewfinder with the status along the top, the optional
 * picture-in-picture inset in its corner, and the controls in a panel at the bottom. It only reads
 * CaptureUiState and forwards every press to the view model, so what it shows changes once the
 * engine publishes the new state.
 */
package ru.cymeno.camera.ui

import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.cymeno.camera.R
import ru.cymeno.camera.camera.CaptureUiState
import ru.cymeno.camera.domain.MeterZone
import ru.cymeno.camera.domain.NdiMode
import ru.cymeno.camera.domain.PipCorner
import ru.cymeno.camera.domain.formatDbfs
import ru.cymeno.camera.domain.formatElapsed
import ru.cymeno.camera.domain.meterFraction
import ru.cymeno.camera.domain.meterZone
import ru.cymeno.camera.domain.receiversLabel
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The camera screen. The three callbacks only open the settings sheet, the about screen and the
 * help screen, which the caller draws on top.
 */
@Composable
fun CameraScreen(
    viewModel: CameraViewModel,
    state: CaptureUiState,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    // Set by the factory below, so the tap handler can hand the view to focus.
    var previewView by remember { mutableStateOf<PreviewView?>(null) }
    var exposureOpen by remember { mutableStateOf(false) }

    // The engine streams only while the screen is resumed. The observer is told the current state
    // when it is added, so a screen that appears already resumed calls onUiVisible at once.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onUiVisible()
                Lifecycle.Event.ON_PAUSE -> viewModel.onUiHidden()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Runs when the effect leaves composition. It stops observing the lifecycle, then marks the
        // UI hidden before detaching the preview.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.onUiHidden()
            viewModel.detachPreview()
        }
    }

    // Reading the configuration recomposes this screen when the device turns; the display then
    // reports the new rotation and the engine rebinds for it.
    val configuration = LocalConfiguration.current
    val rotation = LocalView.current.display?.rotation
    LaunchedEffect(rotation) { viewModel.updateRotation() }

    Box(Modifier.fillMaxSize().background(Ink)) {
        // Tap and pinch are two detectors on the same view: a tap focuses at the touch point, and
        // each step of a pinch passes its zoom change, which the engine multiplies into the ratio.
        AndroidView(
            factory = { context ->
                PreviewView(context).also { view ->
                    previewView = view
                    viewModel.attachPreview(view)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    detectTapGestures { offset ->
                        previewView?.let { viewModel.focus(it, offset.x, offset.y) }
                    }
                }
                .pointerInput(Unit) {
                    detectTransformGestures { _, _, zoom, _ ->
                        if (zoom != 1f) viewModel.pinch(zoom)
                    }
                },
        )
        if (state.grid) {
            GridOverlay(stringResource(R.string.grid))
        }

        Column(Modifier.fillMaxSize()) {
            StatusBar(state, Modifier.statusBarsPadding().padding(12.dp))
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The inset keeps the screen's proportions at the chosen share of its width.
                if (state.settings.pipEnabled && state.pipSupported) {
                    AndroidView(
                        factory = { context -> PreviewView(context).also(viewModel::attachInset) },
                        modifier = Modifier
                            .align(cornerAlignment(state.settings.pipCorner))
                            .padding(12.dp)
                            .fillMaxWidth(state.settings.pipSize.fraction)
                            .aspectRatio(
                                configuration.screenWidthDp.toFloat() /
                                    configuration.screenHeightDp.coerceAtLeast(1),
                            ),
                    )
                    DisposableEffect(Unit) {
                        onDispose { viewModel.detachInset() }
                    }
                }
                CenterNotices(state)
            }
            Controls(
                state = state,
                exposureOpen = exposureOpen,
                onExposureToggle = { exposureOpen = !exposureOpen },
                viewModel = viewModel,
                onOpenSettings = onOpenSettings,
                onOpenAbout = onOpenAbout,
                onOpenHelp = onOpenHelp,
            )
        }
    }
}

/** Rule-of-thirds lines over the whole viewfinder. */
@Composable
private fun GridOverlay(description: String) {
    Canvas(Modifier.fillMaxSize(), contentDescription = description) {
        val line = Paper.copy(alpha = 0.35f)
        val stroke = 1.dp.toPx()
        for (i in 1..2) {
            val x = size.width * i / 3f
            val y = size.height * i / 3f
            drawLine(line, Offset(x, 0f), Offset(x, size.height), stroke)
            drawLine(line, Offset(0f, y), Offset(size.width, y), stroke)
        }
    }
}

/**
 * The top rows: format badge, recording time, sending state and tally, then the level meter.
 * Each item appears only while its state holds.
 */
@Composable
private fun StatusBar(state: CaptureUiState, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val badge = stringResource(R.string.badge)
            Tag(Scrim, Modifier.semantics { contentDescription = badge }) {
                Text(state.formatLabel, color = Paper, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            if (state.recording) {
                Tag(RecordRed) {
                    Text(formatElapsed(state.elapsedMs), color = Paper, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Programme outranks preview, so only one tally shows.
            if (state.program) {
                Tag(RecordRed) {
                    Text(stringResource(R.string.on_air), color = Paper, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.tally_program), color = Paper, fontSize = 13.sp)
                }
            } else if (state.previewTally) {
                Tag(PreviewGreen) {
                    Text(stringResource(R.string.tally_preview), color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        if (state.sending) {
            Tag(Scrim) {
                Text(receiversLabel(state.connections), color = NdiAmber, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        LevelMeter(state.audioDbfs, state.audioPeakDbfs)
    }
}

/** A rounded label on a coloured ground, its content in a row. */
@Composable
private fun Tag(color: Color, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Row(
        modifier
            .background(color, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * The microphone meter: the bar fills to the level and a thin mark stands at the held peak, each in
 * the colour of its zone. The number is the held peak.
 */
@Composable
private fun LevelMeter(dbfs: Float, peakDbfs: Float) {
    val level = meterFraction(dbfs)
    val peak = meterFraction(peakDbfs)
    val levelColor = zoneColor(meterZone(dbfs))
    val peakColor = zoneColor(meterZone(peakDbfs))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.width(140.dp).height(6.dp)) {
            drawRect(Scrim)
            drawRect(levelColor, size = Size(size.width * level, size.height))
            val mark = 2.dp.toPx()
            // The mark is kept inside the bar, so a peak at 0 dBFS still shows.
            val x = (size.width * peak - mark).coerceAtLeast(0f)
            if (peak > 0f) drawRect(peakColor, topLeft = Offset(x, 0f), size = Size(mark, size.height))
        }
        Spacer(Modifier.width(8.dp))
        Text(formatDbfs(peakDbfs), color = Paper, fontSize = 12.sp)
    }
}

private fun zoneColor(zone: MeterZone): Color = when (zone) {
    MeterZone.GREEN -> PreviewGreen
    MeterZone.YELLOW -> NdiAmber
    MeterZone.RED -> RecordRed
}

private fun cornerAlignment(corner: PipCorner): Alignment = when (corner) {
    PipCorner.TOP_LEFT -> Alignment.TopStart
    PipCorner.TOP_RIGHT -> Alignment.TopEnd
    PipCorner.BOTTOM_LEFT -> Alignment.BottomStart
    PipCorner.BOTTOM_RIGHT -> Alignment.BottomEnd
}

/** Countdown, zoom label and camera error, stacked in the middle of the viewfinder. */
@Composable
private fun BoxScope.CenterNotices(state: CaptureUiState) {
    Column(
        Modifier.align(Alignment.Center).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        state.countdown?.let {
            Text("$it", color = Paper, fontSize = 96.sp, fontWeight = FontWeight.Bold)
        }
        state.zoomText?.let {
            Tag(Scrim) { Text(it, color = Paper, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        }
        state.fatalError?.let {
            Tag(Scrim) { Text(it, color = RecordRed, fontSize = 16.sp) }
        }
    }
}

/**
 * The bottom panel. The exposure slider opens above the buttons from its button; the big row
 * holds record and NDI, above the smaller buttons, so the app's snackbars, which show along the
 * bottom edge, never cover them.
 */
@Composable
private fun Controls(
    state: CaptureUiState,
    exposureOpen: Boolean,
    onExposureToggle: () -> Unit,
    viewModel: CameraViewModel,
    onOpenSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    // Exposure is offered only when the camera has a compensation range.
    val hasExposure = state.exposureMax > state.exposureMin
    // The index times the step is the compensation in EV, e.g. 2 × 1/6 shows as "+0.3 EV".
    val ev = String.format(Locale.US, "%+.1f EV", state.exposureIndex * state.exposureStep)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Panel)
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        if (hasExposure && exposureOpen) {
            // One slider step per index.
            Slider(
                value = state.exposureIndex.toFloat(),
                onValueChange = { viewModel.setExposure(it.roundToInt()) },
                valueRange = state.exposureMin.toFloat()..state.exposureMax.toFloat(),
                steps = (state.exposureMax - state.exposureMin - 1).coerceAtLeast(0),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The same button stops a recording and cancels a countdown.
            val stopping = state.recording || state.countdown != null
            Button(
                onClick = viewModel::onRecordPressed,
                modifier = Modifier.weight(1f).height(56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = RecordRed, contentColor = Paper),
            ) {
                Text(
                    stringResource(if (stopping) R.string.stop else R.string.record),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // While sending the button stops the send; otherwise it names the mode it would start.
            val ndiLabel = when {
                state.sending -> R.string.ndi_off
                state.settings.ndiMode == NdiMode.HX -> R.string.ndi_hx
                else -> R.string.ndi_hb
            }
            Button(
                onClick = viewModel::onNdiPressed,
                modifier = Modifier.weight(1f).height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (state.sending) NdiAmber else Scrim,
                    contentColor = if (state.sending) Ink else NdiAmber,
                ),
            ) {
                Text(stringResource(ndiLabel), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The opt-in is needed because FlowRow is marked with ExperimentalLayoutApi.
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            val secondary = ButtonDefaults.textButtonColors(contentColor = Paper)
            // Switching does nothing while a file is being written, so the button is greyed then.
            if ((state.hasFront && state.hasBack) || state.pipLive) {
                TextButton(onClick = viewModel::switchCamera, enabled = !state.recording, colors = secondary) {
                    Text(stringResource(R.string.switch_camera))
                }
            }
            if (state.torchAvailable) {
                FilterChip(
                    selected = state.torchOn,
                    onClick = viewModel::toggleTorch,
                    label = { Text(stringResource(R.string.torch)) },
                )
            }
            if (hasExposure) {
                TextButton(onClick = onExposureToggle, colors = secondary) {
                    Text(stringResource(R.string.exposure))
                    Spacer(Modifier.width(6.dp))
                    Text(ev, color = Muted)
                }
            }
            TextButton(onClick = onOpenSettings, colors = secondary) { Text(stringResource(R.string.settings)) }
            TextButton(onClick = onOpenHelp, colors = secondary) { Text(stringResource(R.string.help)) }
            TextButton(onClick = onOpenAbout, colors = secondary) { Text(stringResource(R.string.about)) }
        }
    }
}
