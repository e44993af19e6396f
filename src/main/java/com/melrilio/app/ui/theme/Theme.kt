/*
 * Supplies the app's Material 3 theme, built from a fixed dark color scheme; the private color
 * constants feed DarkColorScheme, which MelriLioTheme passes to MaterialTheme around the given
 * content. Each "on" color is the content color drawn over its matching role, such as text on
 * primary or on surface.
 */
package com.melrilio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Primary = Color(0xFFF5D061)
private val Secondary = Color(0xFFE8C872)
private val Tertiary = Color(0xFFFFE082)
private val Background = Color(0xFF000000)
private val Surface = Color(0xFF121212)
private val SurfaceVariant = Color(0xFF1C1C1C)

private val DarkColorScheme = darkColorScheme(
    primary = Primary,
    onPrimary = Color(0xFF1C1708),
    primaryContainer = Color(0xFF2E260A),
    onPrimaryContainer = Primary,
    secondary = Secondary,
    onSecondary = Color(0xFF1C1708),
    tertiary = Tertiary,
    onTertiary = Color(0xFF1C1708),
    background = Background,
    onBackground = Color(0xFFF0F0F0),
    surface = Surface,
    onSurface = Color(0xFFEEEEEE),
    surfaceVariant = SurfaceVariant,
    onSurfaceVariant = Color(0xFFC7C7C7)
)

private val LightColorScheme = DarkColorScheme

@Composable
fun MelriLioTheme(content: @Composable () -> Unit) {
    // The dark scheme is applied on every call, whatever the system light or dark setting.
    MaterialTheme(colorScheme = DarkColorScheme,
        content = content
    )
}
