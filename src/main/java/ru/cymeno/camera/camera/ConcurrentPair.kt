/*
 * Bundles one back-facing and one front-facing CameraInfo as a single value.
 */
package ru.cymeno.camera.camera

import androidx.camera.core.CameraInfo

/**
 * Equality and hashCode come from both fields, compared through CameraInfo's own equals.
 */
data class ConcurrentPair(
    val back: CameraInfo,
    val front: CameraInfo,
)
