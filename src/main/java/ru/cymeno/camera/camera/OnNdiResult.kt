package ru.cymeno.camera.camera

import ru.cymeno.camera.R

internal fun CaptureEngine.onNdiResult(ok: Boolean, hxMode: Boolean) {
	if (!ok) {
		// The HX variant's dialog includes the pipeline's reported failure reason.
		dialogTitle = if (hxMode) app.getString(R.string.ndi_hx) else "NDI®"
		dialogBody = if (hxMode) {
			app.getString(R.string.ndi_hx_failed, pipeline.hxFailure())
		} else {
			app.getString(R.string.ndi_init_failed)
		}
		refreshMeter()
		publish()
		return
	}
	startService()
	ensureBound()
	publish()
}
