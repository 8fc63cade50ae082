package ru.cymeno.camera.ui

import android.graphics.Color
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R

/** Job 2: the camera screen with live preview, format badge, level meter and grid. */
@RunWith(RobolectricTestRunner::class)
class CameraScreenJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun previewBadgeMeterAndGridShow() {
        // The back camera streams into the viewfinder, which is black without a camera.
        app.until { app.previews().any { it != Color.BLACK } }
        val badge = hasParent(hasContentDescription(app.text(R.string.badge)))
        app.until { app.shown(hasText("1080p · 25 · 16:9") and badge) }
        // The stand-in microphone's -12 dBFS tone, held by the peak label.
        app.until { app.shown(hasText("-12 dB")) }

        assertFalse(app.shown(hasContentDescription(app.text(R.string.grid))))
        app.click(R.string.settings)
        app.compose.onNodeWithText("Grid").performScrollTo().performClick()
        app.until { app.shown(hasContentDescription(app.text(R.string.grid))) }
    }
}
