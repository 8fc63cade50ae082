package ru.cymeno.camera.ndisend

import android.content.Context
import android.net.nsd.NsdManager

/**
 * Holds one process-wide NsdManager, taken from the application context, for NDI discovery.
 */
object NdiDiscoveryAnchor {
    /**
     * Volatile lets the unlocked first read see a manager stored by another thread.
     */
    @Volatile
    private var manager: NsdManager? = null

    fun hold(context: Context): NsdManager =
        manager ?: synchronized(this) {
            // Checked again under the lock, so only one manager is ever stored.
            manager ?: (
                context.applicationContext.getSystemService(NsdManager::class.java)
                    ?: throw IllegalStateException("NSD_SERVICE is not available")
                ).also { manager = it }
        }
}
