/*
 * Result of Mp4Muxer.stop: saved, too short, or failed.
 */
package ru.cymeno.camera.record

internal enum class MuxerStop {
    SAVED,
    TOO_SHORT,
    FAILED,
}
