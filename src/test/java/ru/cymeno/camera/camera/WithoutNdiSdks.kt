package ru.cymeno.camera.camera

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.domain.AnnexB

/**
 * Jobs 3, 4 and 5 on a build without the NDI SDKs (mvn test -Dndi.sdks=none -Dtest=WithoutNdiSdks):
 * each NDI button says in a dialog that its SDK is missing, so does the settings sheet for HX, and
 * recording still saves a file with video. Its name keeps it out of the suite, which runs on the
 * SDKs' stand-ins; .ci/run runs it on its own build.
 */
@RunWith(RobolectricTestRunner::class)
class WithoutNdiSdks {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun ndiSaysTheSdksAreMissingAndRecordingSavesVideo() {
        app.click(R.string.ndi_hb)
        app.until { app.shown(app.text(R.string.ndi_stub_body)) }
        app.shows(app.text(R.string.ndi_stub_title))
        app.click(R.string.understand)

        app.click(R.string.settings)
        app.compose.onNodeWithText("NDI HX").performScrollTo().performClick()
        app.compose.onNodeWithText(app.text(R.string.ndi_hx_missing)).performScrollTo().assertIsDisplayed()
        Espresso.pressBack()
        app.click(R.string.ndi_hx)
        app.until { app.shown(app.text(R.string.ndi_hx_missing)) }
        app.click(R.string.understand)
        assertFalse(app.state.sending)

        app.click(R.string.record)
        app.waitFor { it.recording }
        app.pass(1000)
        app.click(R.string.stop)
        app.saved()
        assertTrue(AnnexB.split(app.movies().single().second.readBytes(), app.state.hevc).keyframe)
    }
}
