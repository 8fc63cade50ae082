package ru.cymeno.camera

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import ru.cymeno.camera.camera.CaptureEngine
import ru.cymeno.camera.camera.CaptureUiState

/**
 * The app as its launcher starts it on the device stand-in for the job tests: camera and
 * microphone granted, [beforeLaunch] run, MainActivity up through CameraApplication and, unless
 * [helpClosed] is false, help closed as on a first start and the camera bound. The engine and
 * the stand-in phone work on real threads and on the paused main looper, so waiting lets both run.
 */
class AppOnScreen(private val helpClosed: Boolean = true, private val beforeLaunch: () -> Unit = {}) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val app: CameraApplication get() = ApplicationProvider.getApplicationContext()
    val engine: CaptureEngine get() = app.engine
    val state: CaptureUiState get() = engine.state.value

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            beforeLaunch()
            compose.apply(object : Statement() {
                override fun evaluate() {
                    if (helpClosed) {
                        closeHelp()
                        until("a bound camera") { state.exposureMax.takeIf { it > 0 } }
                    }
                    base.evaluate()
                }
            }, description).evaluate()
        }
    }

    /** Help opens over the camera screen on a first start: closed as the user would. */
    fun closeHelp() {
        waitFor { it.helpPending }
        compose.onNodeWithText(text(R.string.help_done)).performScrollTo().performClick()
    }

    /** The app's own string, as the screens show it. */
    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Presses the button that shows the string [id]. */
    fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()

    fun shows(text: String) = compose.onNodeWithText(text).assertIsDisplayed()

    fun shown(text: String) = shown(hasText(text))

    fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** The colours of the stand-in's preview views, the largest (the one filling the frame) first. */
    fun previews(): List<Int> = views(compose.activity.window.decorView).filterIsInstance<PreviewView>()
        .sortedByDescending { it.width }.map { (it.background as ColorDrawable).color }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.children?.flatMap(::views)?.toList() ?: emptyList())

    /** The media store's published videos in Movies/CymeNo: display name, file and pending flag. */
    fun movies(): List<Triple<String, File, Int>> {
        val columns = arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.DATA, MediaColumns.IS_PENDING, MediaColumns.RELATIVE_PATH)
        return app.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use {
            generateSequence { if (it.moveToNext()) it else null }
                .filter { row -> row.getString(3).trimEnd('/') == "Movies/CymeNo" }
                .map { row -> Triple(row.getString(0), File(row.getString(1)), row.getInt(2)) }
                .toList()
        }
    }

    /** Waits for the one saved recording and its message. */
    fun saved() {
        until { movies().isNotEmpty() }
        val (name, file, pending) = movies().single()
        check(pending == 0 && file.length() > 0) { "$name pending $pending, ${file.length()} bytes" }
        until { shown(text(R.string.saved, name)) }
    }

    /** Lets [millis] pass on the main looper and in real time. */
    fun pass(millis: Long) = repeat((millis / STEP).toInt()) { step() }

    /** Waits until the engine's state holds [condition] and the screen shows it. */
    fun waitFor(condition: (CaptureUiState) -> Boolean) {
        until { condition(state) }
        compose.waitForIdle()
    }

    /** Waits until [condition] holds. */
    fun until(condition: () -> Boolean) {
        until("such state") { condition().takeIf { it } }
    }

    /** Waits up to 30 s for [value] to give something, with time passing on the looper as well. */
    fun <T : Any> until(what: String, value: () -> T?): T {
        val end = System.nanoTime() + 30_000_000_000
        while (true) {
            compose.waitForIdle()
            value()?.let { return it }
            check(System.nanoTime() < end) { "no $what" }
            step()
        }
    }

    private fun step() {
        compose.mainClock.advanceTimeBy(STEP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
        Thread.sleep(STEP)
    }

    private companion object {
        const val STEP = 50L
    }
}
