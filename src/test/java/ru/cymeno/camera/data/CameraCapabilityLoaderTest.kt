package ru.cymeno.camera.data

import android.hardware.camera2.CameraCharacteristics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.util.ReflectionHelpers
import ru.cymeno.camera.domain.FpsSpan
import ru.cymeno.camera.domain.LensFacing
import ru.cymeno.camera.domain.ResolutionOption

/**
 * The profiles the loader builds from the device stand-in's back and front cameras, with a third
 * camera listed whose characteristics cannot be read.
 */
@RunWith(RobolectricTestRunner::class)
class CameraCapabilityLoaderTest {

    @Test
    fun camerasBecomeProfilesAndAnUnreadableOneIsLeftOut() {
        // Robolectric's camera manager lists every id of its map and refuses the characteristics of
        // an id that maps to none, as a phone does for a camera it cannot open.
        ReflectionHelpers.getStaticField<MutableMap<String, CameraCharacteristics?>>(
            ShadowCameraManager::class.java, "cameraIdToCharacteristics",
        )["busy"] = null

        // Fixed 24, 25 and 30 fps become the rates; the 15–30 span is kept only as a span.
        val spans = listOf(FpsSpan(24, 24), FpsSpan(25, 25), FpsSpan(30, 30), FpsSpan(15, 30))
        val rates = setOf(24, 25, 30)
        assertEquals(
            DeviceCapabilities(
                listOf(
                    LensProfile(LensFacing.BACK, ResolutionOption.entries.toSet(), rates, spans),
                    LensProfile(LensFacing.FRONT, setOf(ResolutionOption.P720, ResolutionOption.P1080), rates, spans),
                ),
                hevcHardware = true,
            ),
            CameraCapabilityLoader(RuntimeEnvironment.getApplication()).load(hevc = true),
        )
    }
}
