package ru.cymeno.camera.camera

/**
 * Republishes the whole state; no size is computed here.
 */
internal suspend fun CaptureEngine.emitVideoSize() {
	publish()
}
