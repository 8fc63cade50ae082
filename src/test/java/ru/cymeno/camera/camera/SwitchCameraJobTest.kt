package ru.cymeno.camera.camera

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.cymeno.camera.CameraApplication
import ru.cymeno.camera.MainActivity
import ru.cymeno.camera.R
import ru.cymeno.camera.domain.LensFacing

/** Job 7: the switch button binds the other lens, and with picture-in-picture live swaps the two. */
@RunWith(RobolectricTestRunner::class)
class SwitchCameraJobTest {
    @get:Rule
    val app = CameraOnScreen()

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

/**
 * The app as its launcher starts it on the device stand-in: camera and microphone granted,
 * [beforeLaunch] run, MainActivity up through CameraApplication, help closed as on a first start
 * and the camera bound. The engine works on its own threads and the main looper's, so [until]
 * lets both run.
 */
class CameraOnScreen(private val beforeLaunch: () -> Unit = {}) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val engine: CaptureEngine get() = (compose.activity.application as CameraApplication).engine
    val state: CaptureUiState get() = engine.state.value

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            beforeLaunch()
            compose.apply(object : Statement() {
                override fun evaluate() {
                    until("help") { state.helpPending.takeIf { it } }
                    compose.onNodeWithText(text(R.string.help_done)).performScrollTo().performClick()
                    until("a bound camera") { state.exposureMax.takeIf { it > 0 } }
                    base.evaluate()
                }
            }, description).evaluate()
        }
    }

    fun text(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()

    /** The colours of the stand-in's preview views, the largest (the one filling the frame) first. */
    fun previews(): List<Int> = views(compose.activity.window.decorView).filterIsInstance<PreviewView>()
        .sortedByDescending { it.width }.map { (it.background as ColorDrawable).color }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.children?.flatMap(::views)?.toList() ?: emptyList())

    /** Waits up to 20 s for [value] to give something, with time passing on the looper as well. */
    fun <T : Any> until(what: String, value: () -> T?): T {
        val end = System.nanoTime() + 20_000_000_000
        while (true) {
            compose.waitForIdle()
            value()?.let { return it }
            check(System.nanoTime() < end) { "no $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            Thread.sleep(20)
        }
    }
}
