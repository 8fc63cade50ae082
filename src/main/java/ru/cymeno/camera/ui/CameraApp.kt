/*
 * Root composable of the camera UI. It gates everything behind an essential-permission check, then
 * shows the camera screen with optional help and about overlays, a snackbar host, a settings
 * bottom sheet and an alert dialog. Overlay visibility is local remembered state, while settings
 * changes, help dismissal and dialog dismissal go back through the view model. Snackbar text
 * arrives as a stream from the view model.
 */
package ru.cymeno.camera.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.cymeno.camera.R
import ru.cymeno.camera.camera.CaptureUiState

@Composable
fun CameraApp(
    viewModel: CameraViewModel,
    state: CaptureUiState,
) {
    val context = LocalContext.current
    // Checked once on first composition and remembered. It only changes when PermissionScreen
    // reports a grant.
    var hasEssentialPermissions by remember { mutableStateOf(Permissions.essentialGranted(context)) }
    var showAbout by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    @OptIn(ExperimentalMaterial3Api::class)
    val settingsSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on Unit, so collection starts once for as long as this composable stays composed.
    // showSnackbar suspends until the current snackbar is dismissed, so messages queue and show
    // one at a time.
    LaunchedEffect(Unit) {
        viewModel.messages.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }
    // Opens the help screen whenever the state asks for it.
    LaunchedEffect(state.helpPending) {
        // This effect never sets showHelp back to false. Closing relies on the HelpScreen callback
        // below.
        if (state.helpPending) showHelp = true
    }

    // The effects above are declared before this early return, so message collection and the help
    // trigger stay active while the permission screen is showing.
    if (!hasEssentialPermissions) {
        PermissionScreen(onGranted = { hasEssentialPermissions = true })
        return
    }

    // Later children draw on top of earlier ones. Help and about cover the camera screen, and
    // snackbars sit above all of them at the bottom.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CameraScreen(
            viewModel = viewModel,
            state = state,
            onOpenSettings = { showSettings = true },
            onOpenAbout = { showAbout = true },
            onOpenHelp = { showHelp = true },
        )
        if (showHelp) {
            // Hides the overlay locally and tells the view model, so the state's help request can
            // be handled there.
            HelpScreen(onClose = {
                showHelp = false
                viewModel.dismissHelp()
            })
        }
        if (showAbout) {
            AboutScreen(onBack = { showAbout = false })
        }
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }

    // The sheet state is remembered above, outside this branch, so it persists while the sheet is
    // toggled. Setting skipPartiallyExpanded opens it fully in one step.
    if (showSettings) {
        @OptIn(ExperimentalMaterial3Api::class)
        ModalBottomSheet(
            onDismissRequest = { showSettings = false },
            sheetState = settingsSheetState,
            containerColor = Color(0xFF161618),
            contentColor = Paper,
        ) {
            SettingsSheet(
                state = state,
                onResolution = viewModel::setResolution,
                onFps = viewModel::setFps,
                onAspect = viewModel::setAspect,
                onCodec = viewModel::setCodec,
                onCountdown = viewModel::setCountdown,
                onGrid = viewModel::setGrid,
                onSourceName = viewModel::setSourceName,
                onWifiPreset = viewModel::applyWifiPreset,
                onNdiMode = viewModel::setNdiMode,
                onPipEnabled = viewModel::setPipEnabled,
                onPipMainBack = viewModel::setPipMainBack,
                onPipCorner = viewModel::setPipCorner,
                onPipSize = viewModel::setPipSize,
            )
        }
    }

    val title = state.dialogTitle
    val body = state.dialogBody
    // The dialog appears only when both title and body are non-null. Both an outside tap and the
    // button call dismissDialog.
    if (title != null && body != null) {
        AlertDialog(
            onDismissRequest = viewModel::dismissDialog,
            confirmButton = {
                TextButton(onClick = viewModel::dismissDialog) {
                    Text(
                        stringResource(R.string.understand),
                        color = NdiAmber,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
            title = { Text(title) },
            text = { Text(body) },
        )
    }
}
