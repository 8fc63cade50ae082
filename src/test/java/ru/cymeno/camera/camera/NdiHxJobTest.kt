package ru.cymeno.camera.camera

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.domain.NdiMode
import ru.cymeno.camera.ndi.NativeNdiHx

/**
 * Job 5: in HX mode the NDI button sends compressed video through the NDI Advanced SDK (its
 * stand-in) and stops again. The stand-in refuses, on stderr, a frame without an Annex-B start and a
 * key frame without an IDR slice or without parameter sets as extra data; the bridge's last error
 * names any frame it did not hand on.
 */
@RunWith(RobolectricTestRunner::class)
class NdiHxJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun sendsCompressedVideoAndStops() {
        app.click(R.string.settings)
        app.compose.onNodeWithText("NDI HX").performScrollTo().performClick()
        Espresso.pressBack()
        app.click(R.string.ndi_hx)
        app.waitFor { it.sending }
        assertEquals(NdiMode.HX, app.state.settings.ndiMode)
        app.until { app.shown(app.text(R.string.ndi_hx_started)) }
        app.pass(1500)
        assertEquals("", NativeNdiHx.lastError())

        app.click(R.string.ndi_off)
        app.waitFor { !it.sending }
        app.shows(app.text(R.string.ndi_hx))
    }
}
