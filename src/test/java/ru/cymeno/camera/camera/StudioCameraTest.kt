package ru.cymeno.camera.camera

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.Surface
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import ru.cymeno.camera.domain.AspectMode
import ru.cymeno.camera.domain.LensFacing
import ru.cymeno.camera.domain.SizeWh

/**
 * The bind that jobs 2 and 3 rest on: a back camera that takes neither the frame-rate lock nor
 * analysis still shows its preview. A plain Application, so no engine binds beside the test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudioCameraTest {
    @Test
    fun bindsPlainPreviewWhenNeitherTheLockNorAnalysisIsTaken() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // No YUV output for analysis and no fixed frame rate to lock.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics)
            .set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.removeCamera("0")
        cameras.addCamera("0", characteristics)
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }

        val bound = StudioCamera().bind(
            ProcessCameraProvider.getInstance(app).get(), owner, null, LensFacing.BACK, AspectMode.R16x9,
            SizeWh(1280, 720), fpsLock = 25, withAnalysis = true, rotation = Surface.ROTATION_0,
            analyzer = { it.close() }, analysisExecutor = Runnable::run,
        )
        assertTrue(bound.ok)
        assertFalse(bound.encoding)
    }
}
