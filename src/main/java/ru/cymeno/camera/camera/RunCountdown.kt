package ru.cymeno.camera.camera

import kotlinx.coroutines.delay

internal suspend fun CaptureEngine.runCountdown(seconds: Int) {
	// seconds=3 shows 3, 2, 1 over three seconds; zero or less records immediately.
	for (i in seconds downTo 1) {
		countdown = i
		publish()
		delay(1000)
	}
	countdown = null
	countdownJob = null
	previewMeter.stop()
	launchRecording()
}
