package ru.cymeno.camera.camera

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.domain.LensFacing

/** Job 7: the switch button binds the other lens, and with picture-in-picture live swaps the two. */
@RunWith(RobolectricTestRunner::class)
class SwitchCameraJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun switchBindsTheOtherLensAndSwapsThePipCameras() {
        val back = app.until("a camera in the viewfinder") { app.previews().singleOrNull()?.takeIf { it != Color.BLACK } }
        app.click(R.string.switch_camera)
        val front = app.until("another camera") { app.previews().single().takeIf { it != back && it != Color.BLACK } }
        assertEquals(LensFacing.FRONT, app.state.lens)

        // The back camera fills the frame by default, whichever lens was chosen before.
        app.engine.setPipEnabled(true)
        app.until("back in the frame, front in the inset") { app.previews().takeIf { it == listOf(back, front) } }
        app.click(R.string.switch_camera)
        app.until("the two swapped") { app.previews().takeIf { it == listOf(front, back) } }
    }
}

