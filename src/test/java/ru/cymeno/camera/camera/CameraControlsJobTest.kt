/*
 * Drives the app on screen through its torch button, exposure slider, a tap and a pinch, then
 * checks both the app's state and the camera the engine bound. That camera sits in a private field
 * of CaptureEngine, read by reflection, so renaming the field breaks the test. Each step polls
 * with app.until before it asserts, and later steps keep using the camera taken at the start.
 */
package ru.cymeno.camera.camera

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R

/** Job 8: torch, exposure compensation, tap to focus and pinch zoom reach the bound camera. */
@RunWith(RobolectricTestRunner::class)
class CameraControlsJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun torchExposureFocusAndZoomReachTheCamera() {
        // The engine keeps its camera to itself; the stand-in camera it bound shows what arrived.
        val studioCamera = CaptureEngine::class.java.getDeclaredField("studioCamera").apply { isAccessible = true }
        val camera = checkNotNull((studioCamera.get(app.engine) as StudioCamera).camera)

        app.click(R.string.torch)
        // Both the app state and the camera's own torch flag must be on, so a state change that
        // never reached the camera still fails.
        app.until("torch on") { (app.state.torchOn && camera.cameraInfo.torchOn).takeIf { it } }

        app.click(R.string.exposure)
        app.compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        // Index 12 must read as "+2.0 EV" on screen, so one index step is a sixth of a stop here.
        app.until("+2 EV") { app.state.exposureIndex.takeIf { it == 12 } }
        app.compose.onNodeWithText("+2.0 EV").assertExists()
        assertEquals(12, camera.cameraInfo.exposureState.exposureCompensationIndex)

        val screen = app.compose.onRoot()
        // Taps a quarter of the way across and 40% of the way down the root.
        screen.performTouchInput { click(Offset(width * 0.25f, height * 0.4f)) }
        // The metering point comes back in view fractions, so the tap's 0.25 and 0.4 return within
        // 0.01.
        val point = app.until("focus") { camera.cameraControl.metering }.point
        assertEquals(0.25f, point.x, 0.01f)
        assertEquals(0.4f, point.y, 0.01f)

        screen.performTouchInput {
            // Spreads two fingers from 80 px apart to 400 px apart around the centre, which should
            // zoom in.
            pinch(center - Offset(40f, 0f), center - Offset(200f, 0f), center + Offset(40f, 0f), center + Offset(200f, 0f))
        }
        // Waits for a ratio above 1.5 rather than a fixed value, since the pinch's exact ratio is
        // left to the camera.
        val zoom = app.until("zoom") { camera.cameraInfo.zoomState.value?.zoomRatio?.takeIf { it > 1.5f } }
        // Locale.US keeps a dot as the decimal mark whatever the default locale is, so for example
        // 2.34 becomes "2.3×".
        val label = String.format(Locale.US, "%.1f×", zoom)
        assertEquals(label, app.state.zoomText)
        app.compose.onNodeWithText(label).assertExists()
    }
}
