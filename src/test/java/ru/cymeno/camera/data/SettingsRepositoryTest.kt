package ru.cymeno.camera.data

import android.app.Application
import androidx.datastore.preferences.core.PreferencesSerializer
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.runBlocking
import okio.buffer
import okio.sink
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.cymeno.camera.domain.AspectMode
import ru.cymeno.camera.domain.CaptureSettings
import ru.cymeno.camera.domain.CodecChoice
import ru.cymeno.camera.domain.NdiMode
import ru.cymeno.camera.domain.PipCorner
import ru.cymeno.camera.domain.PipSize
import ru.cymeno.camera.domain.ResolutionOption

/**
 * One test: the repository's DataStore is held process-wide, so the stored values it falls back
 * from are written into its file before it is first opened. A plain application keeps the app's
 * engine from opening it first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {

    @Test
    fun unknownOrMissingValuesFallBackAndSavedSettingsReadBack() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Values a later or broken build might have left; every other key is missing.
        val file = context.preferencesDataStoreFile("capture_settings")
        file.parentFile!!.mkdirs()
        val stored = preferencesOf(
            stringPreferencesKey("resolution") to "P480",
            intPreferencesKey("fps") to 50,
            intPreferencesKey("countdown") to 7,
            stringPreferencesKey("codec") to "VP9",
            stringPreferencesKey("pip_corner") to "CENTER",
        )
        file.sink().buffer().use { PreferencesSerializer.writeTo(stored, it) }

        val repository = SettingsRepository(context)
        assertEquals(CaptureSettings(fps = 50), repository.load())

        val chosen = CaptureSettings(
            resolution = ResolutionOption.UHD, fps = 24, aspect = AspectMode.R1x1, grid = true,
            countdownSec = 10, sourceName = "Desk", codec = CodecChoice.HEVC, ndiMode = NdiMode.HX,
            pipEnabled = true, pipMainBack = false, pipCorner = PipCorner.TOP_LEFT, pipSize = PipSize.L,
        )
        repository.save(chosen)
        assertEquals(chosen, SettingsRepository(context).load())
    }
}
