package ru.cymeno.camera.camera

import android.view.Surface
import android.view.WindowManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.device.Device

/**
 * Job 14: the screen stays on while recording, and turning the phone leaves the camera bound at
 * the rotation the recording began with. Frames of another rotation would stand the other way
 * round, a size the running encoder does not take, and the video in the file would stop growing.
 * An HX send that outlasts the recording keeps that rotation too, and its encoder its size.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenOnJobTest {
    @get:Rule
    val app = AppOnScreen()

    private fun keptOn() =
        app.compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** Turns the phone: the display rotates and the activity is made anew. */
    private fun turn(rotation: Int) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation)
        app.compose.activityRule.scenario.recreate()
        app.pass(500)
    }

    @Test
    fun keepsTheScreenOnAndTheRotationWhileRecording() {
        val folder = Device.mediaFolder.resolve("Movies/CymeNo")
        val before = folder.listFiles().orEmpty().toSet()
        turn(Surface.ROTATION_90)
        assertFalse(keptOn())
        app.click(R.string.record)
        app.waitFor { it.recording }
        assertTrue(keptOn())
        val file = (folder.listFiles().orEmpty().toSet() - before).single()

        turn(Surface.ROTATION_0)
        val length = file.length()
        app.pass(1000)
        assertTrue(file.length() - length > 100_000)
        assertTrue(keptOn())

        app.click(R.string.stop)
        app.saved()
        assertFalse(keptOn())

        app.click(R.string.settings)
        app.compose.onNodeWithText("NDI HX").performScrollTo().performClick()
        Espresso.pressBack()
        app.click(R.string.ndi_hx)
        app.waitFor { it.sending }
        app.click(R.string.record)
        app.waitFor { it.recording }
        app.pass(500)
        val format = app.state.formatLabel
        turn(Surface.ROTATION_90)
        app.click(R.string.stop)
        app.waitFor { !it.recording }
        app.pass(1000)
        assertEquals(format, app.state.formatLabel)
        app.click(R.string.ndi_off)
        app.waitFor { !it.sending }
    }
}
