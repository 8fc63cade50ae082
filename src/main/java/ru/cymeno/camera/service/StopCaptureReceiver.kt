/*
 * Stops all capture on the application's shared engine when the notification's Stop action is
 * broadcast, and does nothing if the application isn't a CameraApplication.
 */
package ru.cymeno.camera.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.cymeno.camera.CameraApplication

class StopCaptureReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext as? CameraApplication ?: return
        app.engine.stopAll()
    }
}
