/*
 * Sets up a full-screen activity that draws under the cutout and system bars, then hosts the
 * Compose camera UI. The UI state from the view model drives both the screen content and the
 * keep-screen-on window flag.
 */
package ru.cymeno.camera

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.cymeno.camera.ui.CameraApp
import ru.cymeno.camera.ui.CameraViewModel
import ru.cymeno.camera.ui.CymeNoTheme

// Dark bar styles keep the status/navigation bar icons light.
private const val STATUS_BAR_SCRIM = android.graphics.Color.TRANSPARENT
private const val NAVIGATION_BAR_SCRIM = android.graphics.Color.BLACK

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Let the layout extend into the display cutout area. Needs Android 9 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Assigning the params back applies the changed cutout mode to the window.
            window.attributes = window.attributes.also {
                it.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Transparent status bar, black navigation bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(STATUS_BAR_SCRIM),
            navigationBarStyle = SystemBarStyle.dark(NAVIGATION_BAR_SCRIM),
        )
        setContent {
            val vm: CameraViewModel = viewModel()
            // Collection pauses while the activity is below STARTED, so state stops updating in
            // the background.
            val state by vm.state.collectAsStateWithLifecycle()
            // Keep the screen on while recording or sending.
            DisposableEffect(state.recording, state.sending) {
                // The effect reruns whenever either key changes; e.g. recording true and sending
                // false adds the flag, and once both are false it is cleared.
                if (!state.recording && !state.sending) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                // Runs before each rerun and when the content leaves composition, so the flag
                // never outlives this effect.
                onDispose {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            CymeNoTheme {
                CameraApp(vm, state)
            }
        }
    }
}
