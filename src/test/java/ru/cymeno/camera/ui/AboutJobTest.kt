package ru.cymeno.camera.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cymeno.camera.MainActivity
import ru.cymeno.camera.R

/** Job 12: About with name, version and links, then its EULA and licences pages. */
@RunWith(RobolectricTestRunner::class)
class AboutJobTest {
    @get:Rule(order = 0) val granted = grantCameraAndMic()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun nameVersionLinksEulaAndLicences() {
        app.closeHelp()
        app.onNodeWithText(text(R.string.about)).performClick()
        app.onNodeWithText(text(R.string.app_name)).assertExists()
        app.onNodeWithText(app.activity.getString(R.string.version_label, ""), substring = true).assertExists()
        // A link opens the address written under it.
        app.onNodeWithText(text(R.string.about_site)).performScrollTo().performClick()
        val site = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        app.onNodeWithText(site.dataString!!).assertExists()

        app.onNodeWithText(text(R.string.eula)).performScrollTo().performClick()
        app.onNodeWithText(text(R.string.eula_body)).assertExists()
        app.onNodeWithText("←").performClick()
        app.onNodeWithText(text(R.string.licenses)).performScrollTo().performClick()
        val licences = app.activity.assets.open("licenses/libndi_licenses.txt").bufferedReader().use { it.readText() }
        app.onNodeWithText(licences.trim(), substring = true).assertExists()
    }
}
