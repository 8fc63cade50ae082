/*
 * Immutable peak-hold state: a dB level and two millisecond timestamps, defaulting to the meter
 * floor and zero.
 */
package ru.cymeno.camera.domain

data class PeakHold(
    val db: Float = METER_FLOOR_DB,
    val holdUntilMs: Long = 0L,
    val updatedAtMs: Long = 0L
)
