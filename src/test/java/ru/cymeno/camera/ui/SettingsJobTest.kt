/*
 * Picks four choices and types a source name in the settings sheet. It then checks that the
 * engine's settings, the badge, the stored settings and a newly built engine all match one
 * expected CaptureSettings. Every other field of that value keeps its default, so a choice that
 * lands in the wrong field fails the equality.
 */
package ru.cymeno.camera.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.camera.CaptureEngine
import ru.cymeno.camera.data.SettingsRepository
import ru.cymeno.camera.domain.CaptureSettings
import ru.cymeno.camera.domain.NdiMode
import ru.cymeno.camera.domain.ResolutionOption

/** Job 10: choices in the settings sheet reach the engine and a new engine reads them back. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun sheetChoicesReachTheEngineAndOutliveIt() {
        app.click(R.string.settings)
        // The labels are the 720p resolution, 30 fps, a 5-second countdown and the HX mode, each
        // scrolled into view before its click.
        listOf("720p", "30", "5 с", "NDI HX").forEach { app.compose.onNodeWithText(it).performScrollTo().performClick() }
        // onNode needs a single match, so the sheet must have exactly one editable text field.
        app.compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("Desk")

        val chosen = CaptureSettings(
            resolution = ResolutionOption.P720, fps = 30, countdownSec = 5, ndiMode = NdiMode.HX, sourceName = "Desk",
        )
        val application = app.app
        // The engine's state updates asynchronously, so the check polls.
        app.until { application.engine.state.value.settings == chosen }
        app.until { app.shown(hasText("720p · 30 · 16:9")) }

        // As after a restart, once the DataStore has written them.
        app.until { runBlocking { SettingsRepository(application).load() } == chosen }
        // The engine is built only after the store holds the choices, so it can read them back.
        val restarted = CaptureEngine(application)
        app.until { restarted.state.value.settings == chosen }
    }
}
