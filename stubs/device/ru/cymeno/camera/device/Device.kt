// Device stand-in for Robolectric: the phone's hardware (cameras, encoders, microphone, media store) that the JVM lacks.
package ru.cymeno.camera.device

import android.app.Application
import android.hardware.camera2.CameraManager
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Puts the phone's hardware into Robolectric's shadows as the application is created, before its
 * onCreate goes on, so the app finds it as it would on a phone. Robolectric clears those shadows
 * after each test and creates the application again for the next, so this runs once a test.
 */
internal object Device {
    /** Where the media store keeps its files, under the build's target folder. */
    val mediaFolder: File get() = File("target/media-store").absoluteFile

    fun install(application: Application) {
        val cameras = shadowOf(application.getSystemService(CameraManager::class.java))
        Cameras.all.forEach { (id, characteristics) -> cameras.addCamera(id, characteristics) }
        ShadowDeviceCameraManager.concurrentCameraIds = Cameras.concurrent
        Encoders.install()
        ShadowAudioRecord.setSourceProvider(Microphone())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }
}
