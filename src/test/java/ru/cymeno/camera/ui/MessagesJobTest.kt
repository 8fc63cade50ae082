package ru.cymeno.camera.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.CameraApplication
import ru.cymeno.camera.MainActivity
import ru.cymeno.camera.R
import ru.cymeno.camera.device.ShadowDeviceCameraManager

/** Job 15: a dialog dismissed with its button, and a snackbar after a press. */
@RunWith(RobolectricTestRunner::class)
class MessagesJobTest {
    @get:Rule(order = 0) val granted = grantCameraAndMic()

    /** A phone whose cameras cannot stream at once. */
    @get:Rule(order = 1) val phone = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ShadowDeviceCameraManager.concurrentCameraIds = emptySet()
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun dialogDismissedWithItsButtonAndSnackbarShown() {
        app.closeHelp()
        // The sheet greys picture-in-picture out on such a phone; the engine answers a request
        // for it with the dialog.
        (app.activity.application as CameraApplication).engine.setPipEnabled(true)
        app.onNodeWithText(text(R.string.pip_unavailable)).assertExists()
        app.onNodeWithText(text(R.string.understand)).performClick()
        app.onNodeWithText(text(R.string.pip_unavailable)).assertDoesNotExist()

        app.onNodeWithText(text(R.string.ndi_hb)).performClick()
        app.await { app.shows(hasText(text(R.string.ndi_hb_warning))) }
    }
}
