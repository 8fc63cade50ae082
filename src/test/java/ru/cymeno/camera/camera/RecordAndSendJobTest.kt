package ru.cymeno.camera.camera

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R

/** Job 6: a recording and an NDI send run at once on one microphone and one set of encoders. */
@RunWith(RobolectricTestRunner::class)
class RecordAndSendJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun recordsWhileSendingAndKeepsRecordingWhenTheSendStops() {
        app.click(R.string.ndi_hb)
        app.waitFor { it.sending }
        app.click(R.string.record)
        app.waitFor { it.recording && it.sending }
        app.pass(1000)

        app.click(R.string.ndi_off)
        app.waitFor { !it.sending }
        app.pass(1000)
        assertTrue(app.state.recording)
        app.click(R.string.stop)
        app.saved()
        assertFalse(app.state.recording)
    }
}
