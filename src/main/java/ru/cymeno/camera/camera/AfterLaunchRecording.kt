package ru.cymeno.camera.camera

import android.os.SystemClock

internal fun CaptureEngine.afterLaunchRecording(ok: Boolean) {
	if (!ok) {
		// A failed start only clears the frozen rotation and starts no service.
		frozenRotation = null
		publish()
		return
	}
	recording = true
	recordStartedAt = SystemClock.elapsedRealtime()
	startService()
	ensureBound()
	publish()
}
