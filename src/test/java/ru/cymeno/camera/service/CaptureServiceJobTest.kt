package ru.cymeno.camera.service

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.domain.formatElapsed
import ru.cymeno.camera.domain.receiversLabel

/**
 * Job 13: while recording or sending a foreground service shows the state in its notification,
 * and the notification's Stop ends everything and the service. Robolectric runs no service of
 * its own accord, so the test plays the system's part with the intent the engine started.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureServiceJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun notificationFollowsTheStateAndItsStopEndsEverything() {
        app.click(R.string.record)
        app.waitFor { it.recording }
        val started = shadowOf(app.app).nextStartedService
        assertEquals(StudioCaptureService::class.java.name, started.component?.className)
        Robolectric.buildService(StudioCaptureService::class.java, started).create().startCommand(0, 1)
        val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java))
        fun shown() = notifications.allNotifications.single()
        fun text() = shown().extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

        app.pass(2000)
        assertEquals(app.text(R.string.notification_record, formatElapsed(app.state.elapsedMs)), text())
        app.click(R.string.ndi_hb)
        app.waitFor { it.sending }
        app.pass(500)
        val both = app.text(R.string.notification_both, formatElapsed(app.state.elapsedMs), receiversLabel(0))
        assertEquals(both, text())

        shown().actions.single { it.title == app.text(R.string.stop) }.actionIntent.send()
        app.waitFor { !it.recording && !it.sending }
        app.saved()
        assertEquals(StudioCaptureService::class.java.name, shadowOf(app.app).nextStoppedService.component?.className)
    }
}
