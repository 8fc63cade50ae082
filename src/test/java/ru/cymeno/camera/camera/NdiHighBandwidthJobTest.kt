package ru.cymeno.camera.camera

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.domain.receiversLabel
import ru.cymeno.camera.ndi.NativeNdi
import ru.cymeno.camera.service.StudioCaptureService

/**
 * Job 4: the NDI button sends the camera and microphone through the NDI SDK (its stand-in) and
 * stops again. The stand-in counts the frames it takes, and those it refuses, only on stderr; what
 * the JVM sees is the bridge's last error, which names any frame or audio block it did not hand on.
 */
@RunWith(RobolectricTestRunner::class)
class NdiHighBandwidthJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun sendsAndStops() {
        app.click(R.string.ndi_hb)
        app.waitFor { it.sending }
        app.shows(app.text(R.string.ndi_off))
        app.shows(receiversLabel(0))
        assertEquals(StudioCaptureService::class.java.name, shadowOf(app.app).nextStartedService.component?.className)
        app.pass(1500)
        assertEquals("", NativeNdi.lastError())

        app.click(R.string.ndi_off)
        app.waitFor { !it.sending }
        app.shows(app.text(R.string.ndi_hb))
        assertEquals(StudioCaptureService::class.java.name, shadowOf(app.app).nextStoppedService.component?.className)
    }
}
