package ru.cymeno.camera.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Central permission policy. Only Android <= 28 still needs WRITE_EXTERNAL_STORAGE.
 *
 * Camera and microphone are essential. Notifications are optional and Android-13+ only.
 */
object Permissions {

    /** Permissions required for the app to function at all. Never includes notifications. */
    fun essential(context: Context): Array<String> = buildList {
        add(Manifest.permission.CAMERA)
        add(Manifest.permission.RECORD_AUDIO)
        // Storage write access is requested only on API 28 and below, so newer devices never see
        // this prompt.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }.toTypedArray()

    /** Optional permissions; their absence does not block the app. */
    fun optional(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        emptyArray()
    }

    /** Essential + optional. */
    fun requestSet(context: Context): Array<String> = essential(context) + optional()

    /**
     * Only the essential set is checked. A denied notification permission never makes this false.
     */
    fun essentialGranted(context: Context): Boolean = essential(context).all { granted(context, it) }

    fun notificationsGranted(context: Context): Boolean {
        // Without this check, devices below 33 would always report notifications as denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true // not a runtime permission before 13
        return granted(context, Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
