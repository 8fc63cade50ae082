package ru.cymeno.camera.camera

import androidx.lifecycle.Lifecycle

internal fun CaptureEngine.applyStopAll() {
	connections = 0
	program = false
	previewTally = false
	stopServiceIfIdle()
	if (uiVisible) {
		ensureBound()
	} else {
		studioCamera.unbind(provider)
		// With the UI hidden, the lifecycle is set to CREATED only when it is not already there.
		if (registry.currentState != Lifecycle.State.CREATED) {
			registry.currentState = Lifecycle.State.CREATED
		}
	}
	publish()
}
