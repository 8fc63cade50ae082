/*
 * Defines the app's colors as top-level values that screens use directly, and a dark Material 3
 * scheme built from them; CymeNoTheme applies that scheme to its content.
 */
package ru.cymeno.camera.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// App palette, used by a dark Material color scheme.
val Ink = Color(0xFF000000)
val Paper = Color(0xFFF4F4F5)
val Muted = Color(0xFFA1A1AA)
/**
 * Panel and Scrim carry alpha in their top byte, so they tint what lies beneath rather than hide
 * it.
 */
val Panel = Color(0xF0141418)
val RecordRed = Color(0xFFFF3B30)
val PreviewGreen = Color(0xFF3DDC84)
val NdiAmber = Color(0xFFF5C451)
val Scrim = Color(0x99000000)

private val Colors = darkColorScheme(
    primary = Paper,
    onPrimary = Ink,
    secondary = RecordRed,
    background = Ink,
    onBackground = Paper,
    surface = Color(0xFF161618),
    onSurface = Paper,
    surfaceVariant = Color(0xFF2A2A2E),
    onSurfaceVariant = Muted,
    error = RecordRed,
)

@Composable
fun CymeNoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, content = content)
}
