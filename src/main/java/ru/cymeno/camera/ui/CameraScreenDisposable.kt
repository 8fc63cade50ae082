package ru.cymeno.camera.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CameraScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: CameraViewModel
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition. It stops observing the lifecycle, then marks the UI
     * hidden before detaching the preview.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.onUiHidden()
        viewModel.detachPreview()
    }
}
