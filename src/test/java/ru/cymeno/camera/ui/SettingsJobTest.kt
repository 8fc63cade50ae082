package ru.cymeno.camera.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.CameraApplication
import ru.cymeno.camera.MainActivity
import ru.cymeno.camera.R
import ru.cymeno.camera.camera.CaptureEngine
import ru.cymeno.camera.data.SettingsRepository
import ru.cymeno.camera.domain.CaptureSettings
import ru.cymeno.camera.domain.NdiMode
import ru.cymeno.camera.domain.ResolutionOption

/** Job 10: choices in the settings sheet reach the engine and a new engine reads them back. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    @get:Rule(order = 0) val granted = grantCameraAndMic()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun sheetChoicesReachTheEngineAndOutliveIt() {
        app.closeHelp()
        app.onNodeWithText(text(R.string.settings)).performClick()
        listOf("720p", "30", "5 с", "NDI HX").forEach { app.onNodeWithText(it).performScrollTo().performClick() }
        app.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("Desk")

        val chosen = CaptureSettings(
            resolution = ResolutionOption.P720, fps = 30, countdownSec = 5, ndiMode = NdiMode.HX, sourceName = "Desk",
        )
        val application = app.activity.application as CameraApplication
        app.await { application.engine.state.value.settings == chosen }
        app.await { app.shows(hasText("720p · 30 · 16:9")) }

        // As after a restart, once the DataStore has written them.
        app.await { runBlocking { SettingsRepository(application).load() } == chosen }
        val restarted = CaptureEngine(application)
        app.await { restarted.state.value.settings == chosen }
    }
}
