/*
 * Sample rate and channel count that a successful open reports.
 */
package ru.cymeno.camera.audio

data class OpenedAudio(val sampleRate: Int, val channelCount: Int)
