package ru.cymeno.camera.camera

import android.graphics.Color
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cymeno.camera.AppOnScreen
import ru.cymeno.camera.R
import ru.cymeno.camera.device.Device
import ru.cymeno.camera.device.ShadowDeviceCameraManager
import ru.cymeno.camera.domain.PipCorner
import ru.cymeno.camera.domain.PipSize
import ru.cymeno.camera.domain.pipWindow

/**
 * Job 9: with two cameras live the inset goes into the recorded frames where its corner and size
 * say, both changed while recording; a phone that loses the pair says so once.
 */
@RunWith(RobolectricTestRunner::class)
class PipJobTest {
    @get:Rule
    val app = AppOnScreen()

    @Test
    fun insetIsRecordedWhereItsCornerAndSizeSayAndALostPairIsToldOnce() {
        app.engine.setPipEnabled(true)
        app.until("picture-in-picture") { app.state.pipLive.takeIf { it } }
        // The torch lifts the back camera's picture above the darkest the front one draws.
        app.click(R.string.torch)
        val first = app.state.settings
        val before = Device.mediaFolder.walk().toSet()
        app.click(R.string.record)
        app.until("recording") { app.state.recording.takeIf { it } }
        keepRecording()
        app.engine.setPipCorner(PipCorner.TOP_LEFT)
        keepRecording()
        app.engine.setPipSize(PipSize.L)
        keepRecording()
        app.click(R.string.stop)
        app.until("saved") { app.compose.onAllNodesWithText(app.text(R.string.saved, ""), substring = true).fetchSemanticsNodes().firstOrNull() }

        // The stand-in encoder puts one luma sample in 8×8 of its input behind each slice header;
        // inside the inset some are darker than any of the lit back camera.
        val data = (Device.mediaFolder.walk().toSet() - before).single { it.isFile }.readBytes()
        val starts = (0 until data.size - 6).filter { at -> (0..3).all { data[at + it].toInt() == if (it < 3) 0 else 1 } }
        val (width, height) = spsSize(data, starts.first { data[it + 4].toInt() == 33 shl 1 } + 6)
        val cols = (width + 7) / 8
        // TRAIL_R slices: start code, NAL header and a two-byte slice header before the samples.
        val insets = starts.filter { data[it + 4].toInt() == 2 && data[it + 5].toInt() == 1 }.mapNotNull { at ->
            val dark = (0 until cols * ((height + 7) / 8)).filter { (data[at + 8 + it].toInt() and 255) < 50 }
            if (dark.isEmpty()) null else listOf(dark.minOf { it % cols }, dark.maxOf { it % cols }, dark.minOf { it / cols }, dark.maxOf { it / cols })
        }
        fun grid(size: PipSize, corner: PipCorner) = checkNotNull(pipWindow(width, height, size.fraction, corner)).run {
            listOf((x + 7) / 8, (x + this.width - 1) / 8, (y + 7) / 8, (y + this.height - 1) / 8)
        }
        assertEquals(
            listOf(grid(first.pipSize, first.pipCorner), grid(first.pipSize, PipCorner.TOP_LEFT), grid(PipSize.L, PipCorner.TOP_LEFT)),
            insets.fold(listOf<List<Int>>()) { runs, box -> if (runs.lastOrNull() == box) runs else runs + listOf(box) },
        )

        // The phone can no longer run both: one dialog, then binds go on without it.
        ShadowDeviceCameraManager.concurrentCameraIds = emptySet()
        val unavailable = app.text(R.string.pip_unavailable)
        app.click(R.string.switch_camera)
        app.until("the dialog") { app.compose.onAllNodesWithText(unavailable).fetchSemanticsNodes().firstOrNull() }
        app.click(R.string.understand)
        val shown = app.previews().single()
        app.click(R.string.switch_camera)
        app.until("the other camera") { app.previews().singleOrNull()?.takeIf { it != shown && it != Color.BLACK } }
        app.compose.onNodeWithText(unavailable).assertDoesNotExist()
    }

    private fun keepRecording() {
        val end = System.currentTimeMillis() + 1000
        app.until("time") { (System.currentTimeMillis() > end).takeIf { it } }
    }

    /** Width and height (less the conformance window) of the HEVC SPS whose payload starts at [at]. */
    private fun spsSize(data: ByteArray, at: Int): Pair<Int, Int> {
        val rbsp = ByteArrayOutputStream()
        var zeros = 0
        for (i in at until at + 40) {
            val b = data[i].toInt() and 255
            if (zeros < 2 || b != 3) rbsp.write(b)
            zeros = if (b == 0) zeros + 1 else 0
        }
        val bits = rbsp.toByteArray()
        var pos = 0
        fun u(n: Int) = (0 until n).fold(0) { v, _ -> (v shl 1) or ((bits[pos / 8].toInt() shr (7 - pos++ % 8)) and 1) }
        fun ue(): Int {
            var z = 0
            while (u(1) == 0) z++
            return (1 shl z) - 1 + u(z)
        }
        pos = 104 // ids and profile_tier_level
        ue() // sps_seq_parameter_set_id
        ue() // chroma_format_idc
        var w = ue()
        var h = ue()
        if (u(1) == 1) {
            w -= 2 * (ue() + ue())
            h -= 2 * (ue() + ue())
        }
        return w to h
    }
}
