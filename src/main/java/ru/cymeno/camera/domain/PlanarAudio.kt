/*
 * Audio bytes with a sample count and channel stride; data-class equality compares the array by
 * reference.
 */
package ru.cymeno.camera.domain

data class PlanarAudio(val bytes: ByteArray, val samples: Int, val channelStride: Int)
