package ru.cymeno.camera.camera

import ru.cymeno.camera.R

/**
 * Inserts the file name into the localized saved string before emitting.
 */
internal suspend fun CaptureEngine.emitSaved(name: String) {
	_messages.emit(app.getString(R.string.saved, name))
}
