/*
 * Walks the About screen: it checks the app name and the version line, follows a link and checks
 * the opened address is written on the page, then opens the EULA and the licences. The version is
 * matched with an empty argument as a substring, so any built version passes. The licences page
 * must show the bundled asset's text.
 */
package ru.cymeno.camera.ui

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R

/** Job 12: About with name, version and links, then its EULA and licences pages. */
@RunWith(RobolectricTestRunner::class)
class AboutJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun nameVersionLinksEulaAndLicences() {
        app.click(R.string.about)
        app.compose.onNodeWithText(app.text(R.string.app_name)).assertExists()
        app.compose.onNodeWithText(app.text(R.string.version_label, ""), substring = true).assertExists()
        // A link opens the address written under it.
        app.compose.onNodeWithText(app.text(R.string.about_site)).performScrollTo().performClick()
        // Robolectric records the intent the link starts instead of opening it.
        val site = shadowOf(app.compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        app.compose.onNodeWithText(site.dataString!!).assertExists()

        app.compose.onNodeWithText(app.text(R.string.eula)).performScrollTo().performClick()
        app.compose.onNodeWithText(app.text(R.string.eula_body)).assertExists()
        // The back arrow returns from the EULA to About before the licences are opened.
        app.compose.onNodeWithText("←").performClick()
        app.compose.onNodeWithText(app.text(R.string.licenses)).performScrollTo().performClick()
        val licences = app.compose.activity.assets.open("licenses/libndi_licenses.txt").bufferedReader().use { it.readText() }
        // The file is trimmed and matched as a substring, so blank lines at its ends don't matter.
        app.compose.onNodeWithText(licences.trim(), substring = true).assertExists()
    }
}
