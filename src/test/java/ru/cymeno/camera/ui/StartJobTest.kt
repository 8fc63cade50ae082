package ru.cymeno.camera.ui

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.cymeno.camera.MainActivity
import ru.cymeno.camera.R

/**
 * Job 1: the start without camera and microphone, asked for, refused, then granted in settings.
 * On Robolectric's default 320×470 screen the permission screen squeezes its button to nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartJobTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** The app's own string, as the screens show it. */
    private fun text(id: Int): String = app.activity.getString(id)

    @Test
    @Suppress("DEPRECATION")
    fun asksThenOpensAppSettingsThenShowsTheCamera() {
        app.onNodeWithText(text(R.string.permission_title)).assertExists()
        app.onNodeWithText(text(R.string.permission_continue)).performClick()
        val request = shadowOf(app.activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(CAMERA, RECORD_AUDIO)))
        // The user refuses in the system dialog.
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)

        app.onNodeWithText(text(R.string.permission_blocked)).assertExists()
        app.onNodeWithText(text(R.string.permission_settings)).performClick()
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals(Uri.fromParts("package", app.activity.packageName, null), opened.data)

        // Granted there, the user comes back to the app.
        shadowOf(app.activity.application).grantPermissions(CAMERA, RECORD_AUDIO)
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        app.onNodeWithText(text(R.string.record)).assertExists()
    }
}
