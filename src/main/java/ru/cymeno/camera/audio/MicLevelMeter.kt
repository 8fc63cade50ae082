package ru.cymeno.camera.audio

import android.annotation.SuppressLint
import java.util.concurrent.atomic.AtomicBoolean
import ru.cymeno.camera.domain.pcm16PeakDbfs

/**
 * Reads the microphone on a background thread and reports each buffer's peak dBFS.
 * The microphone is released once [stop] ends the read loop.
 */
class MicLevelMeter(private val onDbfs: (Float) -> Unit) {
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    fun start() {
        if (running.get()) return
        running.set(true)
        thread = Thread({
            val source = AudioSources.microphone()
            // Fails without permission or a usable format; running is cleared so start works
            // again.
            if (source.open() == null) {
                source.close()
                running.set(false)
                return@Thread
            }
            val buffer = ByteArray(FRAME_BYTES)
            try {
                while (running.get()) {
                    val read = source.read(buffer)
                    when {
                        // Runs on the preview-meter thread, not the main thread. Zero-byte reads
                        // are skipped.
                        read > 0 -> onDbfs(pcm16PeakDbfs(buffer, read))
                        // A negative read is an error; finally still releases the microphone.
                        read < 0 -> break
                    }
                }
            } finally {
                source.close()
                running.set(false)
            }
        }, "preview-meter")
        thread?.start()
    }

    fun stop() {
        running.set(false)
        // Waits at most 400 ms; a slower loop still closes the source itself.
        thread?.join(400)
        thread = null
    }

    companion object {
        // Size of one read from the microphone.
        private const val FRAME_BYTES = 4096
    }
}
