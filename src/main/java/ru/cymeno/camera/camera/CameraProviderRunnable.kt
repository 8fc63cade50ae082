package ru.cymeno.camera.camera

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

// Hands the completed provider future's result (or its failure) to the waiting continuation.
internal class CameraProviderRunnable(
	private val continuation: CancellableContinuation<ProcessCameraProvider>,
	private val future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {
	override fun run() {
		try {
			continuation.resume(future.get())
		} catch (error: Exception) {
			// Any exception from get() is handed to the awaiting coroutine instead of escaping to
			// whoever runs this, including execution failure and cancellation.
			continuation.resumeWithException(error)
		}
	}
}
