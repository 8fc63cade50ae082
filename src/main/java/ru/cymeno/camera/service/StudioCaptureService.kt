/*
 * Keeps capture alive in the foreground while the engine works, holding an ongoing
 * camera-and-microphone notification, a partial wake lock and a Wi-Fi multicast lock.
 * onStartCommand posts the first notification, which promotes the service to the foreground, and
 * then takes both locks. From onCreate on, a coroutine follows the engine's state and rewrites the
 * notification text once the service is in the foreground and the text has changed. Tapping the
 * notification opens MainActivity, and its Stop action is sent to StopCaptureReceiver. onDestroy
 * stops the state collector and then releases both locks.
 */
package ru.cymeno.camera.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.cymeno.camera.CameraApplication
import ru.cymeno.camera.MainActivity
import ru.cymeno.camera.R

class StudioCaptureService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs the
     * collector on the main thread, where the service callbacks that touch foreground and lastText
     * also run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var wakeLock: PowerManager.WakeLock? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * False until startForeground has been called; show uses it to choose between promoting the
     * service and only updating the notification.
     */
    private var foreground = false
    /**
     * The text last posted, so repeated state emissions with the same text don't repost the
     * notification.
     */
    private var lastText = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        val engine = (application as CameraApplication).engine
        scope.launch {
            engine.state.collect { ui ->
                val text = ui.notificationText.ifBlank { getString(R.string.notification_preparing) }
                // A StateFlow emits its current value first, but before onStartCommand foreground
                // is false, so that emission is skipped and onStartCommand posts the first
                // notification itself.
                if (foreground && text != lastText) {
                    show(text)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reads the current value directly instead of waiting for the collector, because the first
        // notification must be posted from this start call.
        val text = (application as CameraApplication).engine.state.value.notificationText
            .ifBlank { getString(R.string.notification_preparing) }
        show(text)
        // Repeated start commands are harmless: show then takes the notify path, and acquireLocks
        // skips any lock that already exists.
        acquireLocks()
        // START_NOT_STICKY means the system won't recreate the service after its process is killed
        // unless it is started again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The scope is cancelled first so no state emission can post a notification while teardown
        // is under way.
        scope.cancel()
        releaseLocks()
        super.onDestroy()
    }

    private fun show(text: String) {
        lastText = text
        val notification = buildNotification(text)
        if (!foreground) {
            // The first call must carry both the camera and microphone foreground types, combined
            // with a bitwise or.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
            foreground = true
        } else {
            // Posting again with the same NOTIFICATION_ID replaces the existing notification in
            // place.
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
        }
    }

    private fun buildNotification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getBroadcast(
            this,
            1,
            Intent(this, StopCaptureReceiver::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_camera)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, getString(R.string.stop), stop)
            .build()
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = getString(R.string.notification_channel_desc)
        // This runs on every onCreate; creating a channel whose ID already exists doesn't
        // duplicate it.
        manager.createNotificationChannel(channel)
    }

    private fun acquireLocks() {
        // The null check keeps repeated onStartCommand calls from creating a second lock.
        if (wakeLock == null) {
            // Partial wake lock, released automatically after four hours at most.
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cymeno:capture")
                .apply {
                    // With reference counting off, a single release frees the lock however many
                    // times it was acquired.
                    setReferenceCounted(false)
                    // 4 × 60 × 60 × 1000 = 14,400,000 ms, the timeout after which the system drops
                    // the lock.
                    acquire(4 * 60 * 60 * 1000L)
                }
        }
        if (multicastLock == null) {
            // getSystemService can return null here; the field then stays null, and the next start
            // command tries again.
            multicastLock = applicationContext.getSystemService(WifiManager::class.java)
                ?.createMulticastLock("cymeno-ndi")
                ?.apply {
                    setReferenceCounted(false)
                    acquire()
                }
        }
    }

    private fun releaseLocks() {
        try {
            // The isHeld check skips a wake lock whose timeout has already expired, and the catch
            // stops a failed release from aborting onDestroy.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: RuntimeException) {
        }
        // Clearing the fields lets a later acquireLocks create fresh locks.
        wakeLock = null

        try {
            if (multicastLock?.isHeld == true) {
                multicastLock?.release()
            }
        } catch (_: RuntimeException) {
        }
        multicastLock = null
    }

    companion object {
        const val ACTION_STOP = "ru.cymeno.camera.STOP_CAPTURE"
        private const val CHANNEL_ID = "capture"
        private const val NOTIFICATION_ID = 41
    }
}
