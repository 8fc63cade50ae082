// Stand-in for CameraX's PreviewView, for running under Robolectric: a plain view in the shown lens's colour.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.view.View
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

/** Black with no camera; slate blue for a back lens, warm brown for a front one, grey for another. */
class PreviewView(context: Context) : View(context) {
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { info ->
        setBackgroundColor(
            when (info?.lensFacing) {
                null -> Color.BLACK
                CameraCharacteristics.LENS_FACING_BACK -> Color.rgb(0x2E, 0x4A, 0x62)
                CameraCharacteristics.LENS_FACING_FRONT -> Color.rgb(0x62, 0x46, 0x2E)
                else -> Color.DKGRAY
            }
        )
    }

    val meteringPointFactory: MeteringPointFactory = MeteringPointFactory({ width }, { height })

    init {
        setBackgroundColor(Color.BLACK)
    }
}
