package com.velsarel.wallet

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** The palette in use below [VelsaRelTheme]; Light where no theme was set. */
val LocalPalette = staticCompositionLocalOf { Palette.Light }

/**
 * The current palette. Screens read it as `k` or `K`; both are the same value. Read in
 * composition, so a change of appearance recomposes every reader.
 */
val k: Palette @Composable get() = LocalPalette.current

// K and k would both compile to getK() in this file, hence the JVM name.
val K: Palette @Composable @JvmName("getPaletteK") get() = LocalPalette.current

/**
 * Picks the palette for the appearance kept in [Prefs.appearance]: "light", "dark", or anything
 * else ("system") to follow the phone. Material components below get matching colours.
 */
@Composable
fun VelsaRelTheme(appearance: String, content: @Composable () -> Unit) {
    val dark = when (appearance) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val p = if (dark) Palette.Dark else Palette.Light
    val scheme = if (dark) {
        darkColorScheme(
            primary = p.ink, onPrimary = p.onInk, background = p.background, onBackground = p.text,
            surface = p.surface, onSurface = p.text, onSurfaceVariant = p.secondary, error = p.negative,
        )
    } else {
        lightColorScheme(
            primary = p.ink, onPrimary = p.onInk, background = p.background, onBackground = p.text,
            surface = p.surface, onSurface = p.text, onSurfaceVariant = p.secondary, error = p.negative,
        )
    }
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalPalette provides p, content = content)
    }
}
