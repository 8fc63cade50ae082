/*
 * Gives the UI access to the single CaptureEngine owned by CameraApplication. state and messages
 * are the engine's own flows, exposed as they are. Every method passes its arguments one-to-one to
 * the engine method of the same name. The ViewModel keeps no state of its own, so the UI,
 * StudioCaptureService and StopCaptureReceiver all read and drive the same engine.
 */
package ru.cymeno.camera.ui

import android.app.Application

import androidx.camera.view.PreviewView
import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import ru.cymeno.camera.CameraApplication
import ru.cymeno.camera.camera.CaptureEngine
import ru.cymeno.camera.camera.CaptureUiState
import ru.cymeno.camera.domain.AspectMode
import ru.cymeno.camera.domain.CodecChoice
import ru.cymeno.camera.domain.NdiMode
import ru.cymeno.camera.domain.PipCorner
import ru.cymeno.camera.domain.PipSize
import ru.cymeno.camera.domain.ResolutionOption

class CameraViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This is a hard cast, so it throws if the application is not a CameraApplication, whereas
     * StopCaptureReceiver uses a safe cast and simply returns.
     */
    private val engine: CaptureEngine = (app as CameraApplication).engine

    /**
     * This is the engine's flow instance itself, so collectors see the same state that the
     * foreground service uses for its notification text.
     */
    val state: StateFlow<CaptureUiState> = engine.state
    val messages: SharedFlow<String> = engine.messages

    fun attachPreview(view: PreviewView) = engine.attachPreview(view)
    fun attachInset(view: PreviewView) = engine.attachInset(view)
    fun detachInset() = engine.detachInset()
    fun detachPreview() = engine.detachPreview()
    fun dismissHelp() = engine.dismissHelp()
    fun onUiVisible() = engine.onUiVisible()
    fun onUiHidden() = engine.onUiHidden()
    fun updateRotation() = engine.updateRotation()
    fun onRecordPressed() = engine.onRecordPressed()
    fun onNdiPressed() = engine.onNdiPressed()
    /**
     * This is the same call that the notification's Stop action reaches through
     * StopCaptureReceiver.
     */
    fun stopAll() = engine.stopAll()
    fun dismissDialog() = engine.dismissDialog()
    fun switchCamera() = engine.switchCamera()
    fun toggleTorch() = engine.toggleTorch()
    fun setExposure(index: Int) = engine.setExposure(index)
    fun focus(view: PreviewView, x: Float, y: Float) = engine.focus(view, x, y)
    fun pinch(factor: Float) = engine.pinch(factor)
    fun setResolution(option: ResolutionOption) = engine.setResolution(option)
    fun setFps(fps: Int) = engine.setFps(fps)
    fun setAspect(aspect: AspectMode) = engine.setAspect(aspect)
    fun setCodec(codec: CodecChoice) = engine.setCodec(codec)
    fun setGrid(enabled: Boolean) = engine.setGrid(enabled)
    fun setCountdown(seconds: Int) = engine.setCountdown(seconds)
    fun setSourceName(name: String) = engine.setSourceName(name)
    fun applyWifiPreset() = engine.applyWifiPreset()
    fun setNdiMode(mode: NdiMode) = engine.setNdiMode(mode)
    fun setPipEnabled(enabled: Boolean) = engine.setPipEnabled(enabled)
    fun setPipMainBack(back: Boolean) = engine.setPipMainBack(back)
    fun setPipCorner(corner: PipCorner) = engine.setPipCorner(corner)
    fun setPipSize(size: PipSize) = engine.setPipSize(size)
}
