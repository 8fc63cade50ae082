package ru.cymeno.camera.camera

import android.Manifest
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import ru.cymeno.camera.CameraApplication
import ru.cymeno.camera.MainActivity
import ru.cymeno.camera.R

/**
 * The app as the launcher starts it for the job tests: camera and microphone granted before
 * MainActivity comes up through CameraApplication, help closed as on a first start. The engine
 * and the stand-in phone work on real threads and on the paused main looper, so waiting lets
 * both run.
 */
class StartedApp : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val app: CameraApplication get() = ApplicationProvider.getApplicationContext()
    val state: CaptureUiState get() = app.engine.state.value

    override fun apply(base: Statement, description: Description): Statement {
        val started = object : Statement() {
            override fun evaluate() {
                waitFor { it.helpPending }
                compose.onNodeWithText(text(R.string.help_done)).performScrollTo().performClick()
                base.evaluate()
            }
        }
        val launched = compose.apply(started, description)
        return object : Statement() {
            override fun evaluate() {
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                launched.evaluate()
            }
        }
    }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Presses the button that shows [label]. */
    fun press(label: String) = compose.onNodeWithText(label).performClick()

    fun shows(text: String) = compose.onNodeWithText(text).assertIsDisplayed()

    fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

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

    /** Waits up to ten seconds until the engine's state holds [condition] and the screen shows it. */
    fun waitFor(condition: (CaptureUiState) -> Boolean) {
        until { condition(state) }
        compose.waitForIdle()
    }

    /** Waits up to ten seconds, on the main looper and in real time, until [condition] holds. */
    fun until(condition: () -> Boolean) {
        repeat((10_000 / STEP).toInt()) {
            if (condition()) return
            step()
        }
        check(condition()) { "not reached in 10 s" }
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
