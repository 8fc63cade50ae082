package ru.cymeno.camera.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.MainActivity
import ru.cymeno.camera.R
import ru.cymeno.camera.data.SettingsRepository

/** Job 11: help on the first start, its dismissal remembered, and reopened from the screen. */
@RunWith(RobolectricTestRunner::class)
class HelpJobTest {
    @get:Rule(order = 0) val granted = grantCameraAndMic()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun shownFirstRememberedAndReachableAgain() {
        app.await { app.shows(hasText(text(R.string.help_title))) }
        app.closeHelp()
        app.onNodeWithText(text(R.string.help_title)).assertDoesNotExist()
        app.await { runBlocking { SettingsRepository(app.activity).helpSeen() } }

        app.onNodeWithText(text(R.string.help)).performClick()
        app.onNodeWithText(text(R.string.help_title)).assertExists()
    }
}
