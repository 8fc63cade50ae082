/*
 * Persists capture settings and a help-seen flag in one Preferences DataStore. load reads a single
 * snapshot and rebuilds a CaptureSettings, filling in defaults for absent keys and for enum names
 * that no longer match a constant. save writes every setting back in one edit. Enums are stored as
 * their name strings, so renaming a constant silently resets that setting to its default on the
 * next load. The help flag shares the store but has its own two methods, so save never clears it.
 */
package ru.cymeno.camera.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import ru.cymeno.camera.domain.AspectMode
import ru.cymeno.camera.domain.CaptureSettings
import ru.cymeno.camera.domain.CodecChoice
import ru.cymeno.camera.domain.NdiMode
import ru.cymeno.camera.domain.PipCorner
import ru.cymeno.camera.domain.PipSize
import ru.cymeno.camera.domain.ResolutionOption

/**
 * The top-level delegate creates the store once per process, and every repository shares that
 * instance; DataStore does not allow two active instances on the same file.
 */
private val Context.captureStore: DataStore<Preferences> by preferencesDataStore(name = "capture_settings")

class SettingsRepository(private val context: Context) {

    suspend fun load(): CaptureSettings {
        // first() takes the current snapshot and stops collecting, so load returns a one-time copy
        // that does not follow later edits.
        val prefs = context.captureStore.data.first()
        // valueOf throws on a name with no matching constant; runCatching turns that into null, so
        // the elvis default applies instead of a crash.
        val resolution = prefs[Keys.resolution]
            ?.let { runCatching { ResolutionOption.valueOf(it) }.getOrNull() }
            ?: ResolutionOption.P1080
        // The stored fps is used as is with no range check, unlike countdown, which load limits to
        // a fixed set.
        val fps = prefs[Keys.fps] ?: 25
        val aspect = prefs[Keys.aspect]
            ?.let { runCatching { AspectMode.valueOf(it) }.getOrNull() }
            ?: AspectMode.R16x9
        val grid = prefs[Keys.grid] ?: false
        val countdown = prefs[Keys.countdown] ?: 0
        val sourceName = prefs[Keys.sourceName] ?: ""
        val codec = prefs[Keys.codec]
            ?.let { runCatching { CodecChoice.valueOf(it) }.getOrNull() }
            ?: CodecChoice.AUTO
        val ndiMode = prefs[Keys.ndiMode]
            ?.let { runCatching { NdiMode.valueOf(it) }.getOrNull() }
            ?: NdiMode.HIGH_BANDWIDTH
        val pipEnabled = prefs[Keys.pipEnabled] ?: false
        val pipMainBack = prefs[Keys.pipMainBack] ?: true
        val pipCorner = prefs[Keys.pipCorner]
            ?.let { runCatching { PipCorner.valueOf(it) }.getOrNull() }
            ?: PipCorner.BOTTOM_RIGHT
        val pipSize = prefs[Keys.pipSize]
            ?.let { runCatching { PipSize.valueOf(it) }.getOrNull() }
            ?: PipSize.M

        return CaptureSettings(
            resolution = resolution,
            fps = fps,
            aspect = aspect,
            grid = grid,
            // Unsupported stored countdown values fall back to no countdown
            countdownSec = if (countdown in listOf(0, 3, 5, 10)) countdown else 0,
            sourceName = sourceName,
            codec = codec,
            ndiMode = ndiMode,
            pipEnabled = pipEnabled,
            pipMainBack = pipMainBack,
            pipCorner = pipCorner,
            pipSize = pipSize,
        )
    }

    suspend fun helpSeen(): Boolean = context.captureStore.data.first()[Keys.helpSeen] ?: false

    suspend fun markHelpSeen() {
        context.captureStore.edit { it[Keys.helpSeen] = true }
    }

    suspend fun save(settings: CaptureSettings) {
        // edit runs the whole block as one transaction, so readers see all old or all new values.
        // Every key is rewritten, so after the first save none is absent.
        context.captureStore.edit { prefs ->
            prefs[Keys.resolution] = settings.resolution.name
            prefs[Keys.fps] = settings.fps
            prefs[Keys.aspect] = settings.aspect.name
            prefs[Keys.grid] = settings.grid
            prefs[Keys.countdown] = settings.countdownSec
            prefs[Keys.sourceName] = settings.sourceName
            prefs[Keys.codec] = settings.codec.name
            prefs[Keys.ndiMode] = settings.ndiMode.name
            prefs[Keys.pipEnabled] = settings.pipEnabled
            prefs[Keys.pipMainBack] = settings.pipMainBack
            prefs[Keys.pipCorner] = settings.pipCorner.name
            prefs[Keys.pipSize] = settings.pipSize.name
        }
    }

    // These strings are the on-disk names; changing one orphans the stored value and that setting
    // reverts to its default.
    private object Keys {
        val resolution = stringPreferencesKey("resolution")
        val fps = intPreferencesKey("fps")
        val aspect = stringPreferencesKey("aspect")
        val grid = booleanPreferencesKey("grid")
        val countdown = intPreferencesKey("countdown")
        val sourceName = stringPreferencesKey("source_name")
        val codec = stringPreferencesKey("codec")
        val ndiMode = stringPreferencesKey("ndi_mode")
        val pipEnabled = booleanPreferencesKey("pip_enabled")
        val pipMainBack = booleanPreferencesKey("pip_main_back")
        val pipCorner = stringPreferencesKey("pip_corner")
        val pipSize = stringPreferencesKey("pip_size")
        val helpSeen = booleanPreferencesKey("help_seen")
    }
}
