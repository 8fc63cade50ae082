package ru.cymeno.camera.ui

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cymeno.camera.MainActivity
import ru.cymeno.camera.R

/** Camera and microphone granted before the activity starts, as after an earlier start. */
internal fun grantCameraAndMic(): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            base.evaluate()
        }
    }
}

/** The app's own string, as the screens show it. */
internal fun text(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

internal fun ComposeTestRule.shows(matcher: SemanticsMatcher): Boolean =
    onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

/** The engine works on its own threads and on the paused main looper: both run until [done]. */
internal fun ComposeTestRule.await(done: () -> Boolean) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    done()
}

/** Help opens over the camera screen on a first start: closed as the user would. */
internal fun ComposeTestRule.closeHelp() {
    await { shows(hasText(text(R.string.help_done))) }
    onNodeWithText(text(R.string.help_done)).performScrollTo().performClick()
}

/** Job 2: the camera screen with live preview, format badge, level meter and grid. */
@RunWith(RobolectricTestRunner::class)
class CameraScreenJobTest {
    @get:Rule(order = 0) val granted = grantCameraAndMic()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun previewBadgeMeterAndGridShow() {
        app.closeHelp()
        // The back camera streams into the viewfinder, which is black without a camera.
        app.await {
            previews(app.activity.window.decorView).any { (it.background as ColorDrawable).color != Color.BLACK }
        }
        val badge = hasParent(hasContentDescription(text(R.string.badge)))
        app.await { app.shows(hasText("1080p · 25 · 16:9") and badge) }
        // The stand-in microphone's -12 dBFS tone, held by the peak label.
        app.await { app.shows(hasText("-12 dB")) }

        assertFalse(app.shows(hasContentDescription(text(R.string.grid))))
        app.onNodeWithText(text(R.string.settings)).performClick()
        app.onNodeWithText("Grid").performScrollTo().performClick()
        app.await { app.shows(hasContentDescription(text(R.string.grid))) }
    }

    private fun previews(view: View): List<PreviewView> = when (view) {
        is PreviewView -> listOf(view)
        is ViewGroup -> view.children.flatMap(::previews).toList()
        else -> emptyList()
    }
}
