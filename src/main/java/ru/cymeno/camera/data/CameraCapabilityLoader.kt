package ru.cymeno.camera.data

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log
import ru.cymeno.camera.domain.FpsSpan
import ru.cymeno.camera.domain.LensFacing
import ru.cymeno.camera.domain.SizeWh
import ru.cymeno.camera.domain.offeredFrameRates
import ru.cymeno.camera.domain.supportedResolutions

/**
 * Reads each camera from camera2 and turns what it reports into a [LensProfile] through the domain
 * rules. The calls block, so it runs off the main thread.
 */
class CameraCapabilityLoader(private val context: Context) {

    /** [hevc] is the answer of the HEVC hardware probe, passed on unchanged. */
    fun load(hevc: Boolean): DeviceCapabilities {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val lenses = manager.cameraIdList.mapNotNull { id ->
            // A camera whose characteristics cannot be read is left out.
            val characteristics = try {
                manager.getCameraCharacteristics(id)
            } catch (error: Exception) {
                Log.w(TAG, "camera $id", error)
                return@mapNotNull null
            }
            profile(characteristics)
        }
        // One profile a facing: the first camera of each facing in camera2's list, the one the
        // default back and front selectors bind.
        return DeviceCapabilities(lenses.distinctBy { it.facing }, hevc)
    }

    private fun profile(characteristics: CameraCharacteristics): LensProfile? {
        // External cameras have no facing to switch to and are skipped.
        val facing = when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
            CameraCharacteristics.LENS_FACING_BACK -> LensFacing.BACK
            CameraCharacteristics.LENS_FACING_FRONT -> LensFacing.FRONT
            else -> return null
        }
        // YUV_420_888 is the format of the analysis stream the encoders read from.
        val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.YUV_420_888)
            .orEmpty()
            .map { SizeWh(it.width, it.height) }
        val spans = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            .orEmpty()
            .map { FpsSpan(it.lower, it.upper) }
        return LensProfile(facing, supportedResolutions(sizes), offeredFrameRates(spans), spans)
    }

    private companion object {
        const val TAG = "PirogovCam"
    }
}
