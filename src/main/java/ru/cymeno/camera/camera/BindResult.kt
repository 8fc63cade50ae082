/*
 * Outcome of a camera bind, with encoding state and the bound camera.
 */
package ru.cymeno.camera.camera

import androidx.camera.core.Camera

data class BindResult(
    val ok: Boolean,
    val encoding: Boolean,
    val camera: Camera?,
)
