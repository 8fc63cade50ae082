package ru.cymeno.camera.camera

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.device.Device

/**
 * Job 3: the big button records an MP4 into Movies/CymeNo, stops it, and cancels a countdown; a
 * recording too short, or with no file to go into, says so and lets the microphone go.
 */
@RunWith(RobolectricTestRunner::class)
class RecordJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun countsDownRecordsSavesAndSaysWhenTooShortOrFailed() {
        val record = app.text(R.string.record)
        app.click(R.string.settings)
        app.compose.onNodeWithText("3 с").performScrollTo().performClick()
        Espresso.pressBack()
        // A press during the countdown cancels it.
        app.click(R.string.record)
        app.waitFor { it.countdown == 3 }
        app.click(R.string.stop)
        app.waitFor { it.countdown == null }
        app.pass(4000)
        assertFalse(app.state.recording)

        app.click(R.string.record)
        app.waitFor { it.recording }
        app.pass(1000)
        app.click(R.string.stop)
        app.saved()
        assertFalse(app.state.recording)

        // The shortest recording: stop pressed the moment the engine reports that it records.
        val button = app.compose.onNodeWithText(record).fetchSemanticsNode().config[SemanticsActions.OnClick]
        CoroutineScope(Dispatchers.Main).launch {
            app.app.engine.state.first { it.recording }
            button.action!!()
        }
        button.action!!()
        app.until { app.shown(app.text(R.string.record_short)) }
        assertEquals(1, app.movies().size)

        // A plain file where the folder should be: the media store can open no file in it.
        val folder = Device.mediaFolder.resolve("Movies/CymeNo")
        folder.deleteRecursively()
        folder.writeText("")
        try {
            app.click(R.string.record)
            app.until { app.shown(app.text(R.string.record_failed)) }
            assertFalse(app.state.recording)
            val pipeline = CaptureEngine::class.java.getDeclaredField("pipeline").apply { isAccessible = true }
            assertFalse((pipeline.get(app.engine) as StudioPipeline).active)
        } finally {
            folder.delete()
        }
    }
}
