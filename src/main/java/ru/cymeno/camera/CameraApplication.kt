package ru.cymeno.camera

import android.app.Application
import ru.cymeno.camera.camera.CaptureEngine

/** Holds the single [CaptureEngine] for the whole process. */
class CameraApplication : Application() {
    lateinit var engine: CaptureEngine
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before any activity is created; reading engine earlier throws.
        engine = CaptureEngine(this)
    }
}
