/*
 * Renders a scrollable settings panel that only reads CaptureUiState and reports every choice
 * through callbacks, so a chip appears selected only after the caller writes the change back into
 * state. Most groups are FilterChip rows placed by ChipRow, a wrapping row with fixed spacing
 * after it, under SectionLabel headings. Availability comes from state flags. busy locks format,
 * codec and NDI choices, and recording locks the PiP toggles. Capability data such as the
 * resolution and rate lists, hevc, pipSupported and hxAvailable disables unsupported options or
 * shows a hint for them. The PiP detail controls are composed only while PiP is both enabled and
 * supported.
 */
package ru.cymeno.camera.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cymeno.camera.R
import ru.cymeno.camera.camera.CaptureUiState
import ru.cymeno.camera.domain.AspectMode
import ru.cymeno.camera.domain.CodecChoice
import ru.cymeno.camera.domain.NdiMode
import ru.cymeno.camera.domain.PipCorner
import ru.cymeno.camera.domain.PipSize
import ru.cymeno.camera.domain.ResolutionOption

/** The settings sheet: capture format, codec, recording, picture-in-picture, audio and NDI options. */
@Composable
fun SettingsSheet(
    state: CaptureUiState,
    onResolution: (ResolutionOption) -> Unit,
    onFps: (Int) -> Unit,
    onAspect: (AspectMode) -> Unit,
    onCodec: (CodecChoice) -> Unit,
    onCountdown: (Int) -> Unit,
    onGrid: (Boolean) -> Unit,
    onSourceName: (String) -> Unit,
    onWifiPreset: () -> Unit,
    onNdiMode: (NdiMode) -> Unit,
    onPipEnabled: (Boolean) -> Unit,
    onPipMainBack: (Boolean) -> Unit,
    onPipCorner: (PipCorner) -> Unit,
    onPipSize: (PipSize) -> Unit,
) {
    // The context is read here, during composition, because the link's click lambda runs later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Scrolling lets the long sheet fit small screens. imePadding keeps the text field above the
    // keyboard, and navigationBarsPadding keeps the last items clear of the system bar. The plain
    // padding comes after the insets, so the 20dp/8dp margins sit inside them.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text(stringResource(R.string.settings), color = Paper, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        // The busy notice only explains the greyed chips; each chip still checks state.busy
        // itself.
        if (state.busy) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.settings_locked), color = Muted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(18.dp))

        SectionLabel(stringResource(R.string.resolution))
        ChipRow {
            // Selection compares each option with settings.resolution by equality, so at most one
            // chip is selected.
            ResolutionOption.entries.forEach { option ->
                FilterChip(
                    selected = state.settings.resolution == option,
                    onClick = { onResolution(option) },
                    label = { Text(option.label) },
                    // Grey out chips the camera doesn't support (once we know the capabilities).
                    enabled = !state.busy && (state.resolutions.isEmpty() || state.resolutions.contains(option)),
                )
            }
        }

        SectionLabel(stringResource(R.string.frame_rate))
        ChipRow {
            // Frame rates are a fixed list filtered by the same empty-means-unknown rule as
            // resolutions. For example, with frameRates = [30, 60], the 24, 25 and 50 chips are
            // disabled, but a stored 25 still shows as selected while greyed.
            listOf(24, 25, 30, 50, 60).forEach { fps ->
                FilterChip(
                    selected = state.settings.fps == fps,
                    onClick = { onFps(fps) },
                    label = { Text("$fps") },
                    enabled = !state.busy && (state.frameRates.isEmpty() || state.frameRates.contains(fps)),
                )
            }
        }
        Text(
            stringResource(R.string.fps_hint),
            color = Muted, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))

        SectionLabel(stringResource(R.string.aspect))
        ChipRow {
            AspectMode.entries.forEach { mode ->
                FilterChip(
                    selected = state.settings.aspect == mode,
                    onClick = { onAspect(mode) },
                    label = { Text(mode.label) },
                    enabled = !state.busy,
                )
            }
        }

        SectionLabel(stringResource(R.string.codec))
        // The codec chips are written out one by one. HEVC also needs state.hevc, so when that
        // flag is false only Auto and H.264 can be picked, and the notice below explains why
        // whether or not the sheet is busy.
        ChipRow {
            FilterChip(
                selected = state.settings.codec == CodecChoice.AUTO,
                onClick = { onCodec(CodecChoice.AUTO) },
                label = { Text("Auto") },
                enabled = !state.busy,
            )
            FilterChip(
                selected = state.settings.codec == CodecChoice.H264,
                onClick = { onCodec(CodecChoice.H264) },
                label = { Text("H.264") },
                enabled = !state.busy,
            )
            FilterChip(
                selected = state.settings.codec == CodecChoice.HEVC,
                onClick = { onCodec(CodecChoice.HEVC) },
                label = { Text("HEVC") },
                enabled = !state.busy && state.hevc,
            )
        }
        if (!state.hevc) {
            Text(stringResource(R.string.hevc_unavailable), color = Muted, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))

        SectionLabel(stringResource(R.string.record))
        ChipRow {
            // A countdown of 0 is labelled without the unit suffix. These chips and Grid pass no
            // enabled argument, so they stay clickable while busy or recording.
            listOf(0, 3, 5, 10).forEach { sec ->
                FilterChip(
                    selected = state.settings.countdownSec == sec,
                    onClick = { onCountdown(sec) },
                    label = { Text(if (sec == 0) "0" else "$sec с") },
                )
            }
            // Grid reads state.grid rather than state.settings and sends the inverted current
            // value, so a second click only toggles back once the caller has updated state.grid.
            FilterChip(
                selected = state.grid,
                onClick = { onGrid(!state.grid) },
                label = { Text("Grid") },
            )
        }

        // Picture-in-picture. The toggle stays usable while enabled so it can be switched off
        // even when the device reports no support; it is locked during recording.
        Spacer(Modifier.height(8.dp))
        SectionLabel(stringResource(R.string.pip))
        // Worked cases: supported and off gives enabled; unsupported but on gives enabled, so it
        // can be switched off; unsupported and off gives disabled. Recording overrides all three.
        FilterChip(
            selected = state.settings.pipEnabled,
            onClick = { onPipEnabled(!state.settings.pipEnabled) },
            label = { Text("PiP") },
            enabled = !state.recording &&
                    (state.pipSupported || state.settings.pipEnabled),
        )
        if (!state.pipSupported) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.pip_unavailable), color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // When support is missing or PiP is off, the main-camera, corner and size controls are not
        // composed at all, rather than greyed out.
        if (state.settings.pipEnabled && state.pipSupported) {
            Spacer(Modifier.height(12.dp))
            SectionLabel(stringResource(R.string.pip_main))
            ChipRow {
                // Back and Front are two chips over one Boolean, with true meaning Back, so
                // exactly one of them is always selected.
                FilterChip(
                    selected = state.settings.pipMainBack,
                    onClick = { onPipMainBack(true) },
                    label = { Text("Back") },
                    enabled = !state.recording,
                )
                FilterChip(
                    selected = !state.settings.pipMainBack,
                    onClick = { onPipMainBack(false) },
                    label = { Text("Front") },
                    enabled = !state.recording,
                )
            }
            SectionLabel(stringResource(R.string.pip_corner))
            ChipRow {
                // The corner and size chips pass no enabled argument, so unlike the main-camera
                // choice they stay changeable during recording.
                PipCorner.entries.forEach { corner ->
                    FilterChip(
                        selected = state.settings.pipCorner == corner,
                        onClick = { onPipCorner(corner) },
                        label = { Text(cornerLabel(corner)) },
                    )
                }
            }
            SectionLabel(stringResource(R.string.pip_size))
            ChipRow {
                // Size labels use the enum constant name directly, so renaming a PipSize constant
                // changes the visible text.
                PipSize.entries.forEach { size ->
                    FilterChip(
                        selected = state.settings.pipSize == size,
                        onClick = { onPipSize(size) },
                        label = { Text(size.name) },
                    )
                }
            }
        }

        SectionLabel(stringResource(R.string.audio_source))
        // The audio source is shown as fixed text with no callback, not as a selectable option.
        Text(stringResource(R.string.audio_phone), color = Paper, fontSize = 16.sp)

        Spacer(Modifier.height(16.dp))
        SectionLabel(stringResource(R.string.ndi_mode))
        ChipRow {
            FilterChip(
                selected = state.settings.ndiMode == NdiMode.HIGH_BANDWIDTH,
                onClick = { onNdiMode(NdiMode.HIGH_BANDWIDTH) },
                label = { Text("High Bandwidth") },
                enabled = !state.busy,
            )
            FilterChip(
                selected = state.settings.ndiMode == NdiMode.HX,
                onClick = { onNdiMode(NdiMode.HX) },
                label = { Text("NDI HX") },
                enabled = !state.busy,
            )
        }
        // The hint depends on two inputs. HX with hxAvailable shows the HX hint, HX without it
        // shows the missing notice, and any other mode shows the High Bandwidth warning. The HX
        // chip checks only busy, so HX can be chosen even when hxAvailable is false.
        val modeHint = if (state.settings.ndiMode == NdiMode.HX) {
            if (state.hxAvailable) stringResource(R.string.ndi_hx_hint)
            else stringResource(R.string.ndi_hx_missing)
        } else {
            stringResource(R.string.ndi_hb_warning)
        }
        Text(modeHint, color = Muted, fontSize = 13.sp, lineHeight = 18.sp)

        // Wi-Fi preset is shown as selected while 720p at 25 fps is active.
        Spacer(Modifier.height(8.dp))
        // The preset has no flag of its own; its selection is derived from resolution and fps. For
        // example, 720p at 30 fps leaves it unselected. onWifiPreset takes no argument, so the
        // caller decides which values to apply.
        FilterChip(
            selected = state.settings.resolution == ResolutionOption.P720 && state.settings.fps == 25,
            onClick = onWifiPreset,
            label = { Text("Wi-Fi 720p25") },
            enabled = !state.busy,
        )

        // Link to the NDI website, opened in the browser.
        Spacer(Modifier.height(8.dp))
        Text("https://ndi.video/", color = NdiAmber, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable {
                // The intent repeats the address shown in the text above, so both strings must be
                // changed together.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ndi.video/")))
            }
        )

        // The text field keeps no local text. Every keystroke goes straight to onSourceName and
        // appears only once the caller stores it in settings.sourceName. The placeholder reads
        // state.sourceName, a separate value from the one being edited.
        Spacer(Modifier.height(12.dp))
        // NDI source name; the placeholder shows the name currently in use.
        OutlinedTextField(
            value = state.settings.sourceName,
            onValueChange = onSourceName,
            singleLine = true,
            label = { Text("NDI source name") },
            placeholder = { Text(state.sourceName) },
            supportingText = { Text("Leave empty to use the default name") },
            modifier = Modifier.fillMaxWidth(),
        )

        // Trademark notice.
        Spacer(Modifier.height(18.dp))
        Text(stringResource(R.string.trademark), color = Muted, fontSize = 12.sp, lineHeight = 16.sp)
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Emits a label and an 8dp spacer straight into the caller's Column as two children, so every
 * heading brings its own gap below it.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text, color = Muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun cornerLabel(corner: PipCorner): String = when (corner) {
    PipCorner.TOP_LEFT -> stringResource(R.string.corner_tl)
    PipCorner.TOP_RIGHT -> stringResource(R.string.corner_tr)
    PipCorner.BOTTOM_LEFT -> stringResource(R.string.corner_bl)
    PipCorner.BOTTOM_RIGHT -> stringResource(R.string.corner_br)
}

/**
 * FlowRow wraps chips onto new lines when they overflow the width, with 8dp gaps both ways. The
 * trailing 16dp spacer separates each group from the next, so explicit spacers appear only after
 * content that is not a ChipRow.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    // The opt-in is needed because the FlowRow used here is marked with ExperimentalLayoutApi.
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = { content() },
    )
    Spacer(Modifier.height(16.dp))
}
