/*
 * Starts with help not yet dismissed, closes it, waits until the dismissal is stored, then reopens
 * help from the screen's button.
 */
package ru.cymeno.camera.ui

import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.data.SettingsRepository

/** Job 11: help on the first start, its dismissal remembered, and reopened from the screen. */
@RunWith(RobolectricTestRunner::class)
class HelpJobTest {
    @get:Rule
    val app = AppOnScreen(helpClosed = false)

    @Test
    fun shownFirstRememberedAndReachableAgain() {
        app.until { app.shown(app.text(R.string.help_title)) }
        app.closeHelp()
        app.compose.onNodeWithText(app.text(R.string.help_title)).assertDoesNotExist()
        // helpSeen suspends, so it runs under runBlocking and is polled until the stored value
        // turns true.
        app.until { runBlocking { SettingsRepository(app.compose.activity).helpSeen() } }

        app.click(R.string.help)
        app.compose.onNodeWithText(app.text(R.string.help_title)).assertExists()
    }
}
