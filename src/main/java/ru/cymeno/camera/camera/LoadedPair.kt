package ru.cymeno.camera.camera

import kotlin.Pair
import ru.cymeno.camera.data.CameraCapabilityLoader
import ru.cymeno.camera.data.DeviceCapabilities
import ru.cymeno.camera.domain.CaptureSettings

internal suspend fun CaptureEngine.loadedPair(): Pair<DeviceCapabilities, CaptureSettings> {
	// HEVC hardware support is probed first because the capability loader needs it as input.
	val hevc = CodecSupport.hasHardware("video/hevc")
	val capabilities = CameraCapabilityLoader(app).load(hevc)
	val settings = repository.load()
	return capabilities to settings
}
