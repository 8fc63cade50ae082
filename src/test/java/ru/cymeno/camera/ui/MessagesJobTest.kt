package ru.cymeno.camera.ui

import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.device.ShadowDeviceCameraManager

/** Job 15: a dialog dismissed with its button, and a snackbar after a press. */
@RunWith(RobolectricTestRunner::class)
class MessagesJobTest {
    /** A phone whose cameras cannot stream at once. */
    @get:Rule
    val app = AppOnScreen { ShadowDeviceCameraManager.concurrentCameraIds = emptySet() }

    @Test
    fun dialogDismissedWithItsButtonAndSnackbarShown() {
        // The sheet greys picture-in-picture out on such a phone; the engine answers a request
        // for it with the dialog.
        app.engine.setPipEnabled(true)
        app.compose.onNodeWithText(app.text(R.string.pip_unavailable)).assertExists()
        app.click(R.string.understand)
        app.compose.onNodeWithText(app.text(R.string.pip_unavailable)).assertDoesNotExist()

        app.click(R.string.ndi_hb)
        app.until { app.shown(app.text(R.string.ndi_hb_warning)) }
    }
}
