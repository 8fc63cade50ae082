package ru.cymeno.camera.camera

/**
 * Passes the text through unchanged; emitSaved formats a resource instead.
 */
internal suspend fun CaptureEngine.emitMessage(message: String) {
	_messages.emit(message)
}
