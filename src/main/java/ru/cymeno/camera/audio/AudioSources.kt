/*
 * Returns a new microphone audio source on each call.
 */
package ru.cymeno.camera.audio

object AudioSources {
    fun microphone(): AudioSource = MicrophoneAudioSource()
}
