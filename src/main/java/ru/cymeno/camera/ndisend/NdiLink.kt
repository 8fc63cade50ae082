/*
 * Snapshot of a sender's receiver count and program/preview tally flags.
 */
package ru.cymeno.camera.ndisend

data class NdiLink(
    val connections: Int = 0,
    val program: Boolean = false,
    val preview: Boolean = false,
)
