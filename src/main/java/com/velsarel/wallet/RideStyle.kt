package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Surfaces for the ride feature. Most colours follow the active theme's dark flag
 * so the ride screens match the rest of the wallet.
 */
object RideStyle {
    /**
     * Both card surfaces are plain white in light mode and differ only in dark mode.
     */
    val cardTop @Composable get() = if (k.dark) Color(0xFF29292B) else Color.White
    val cardBottom @Composable get() = if (k.dark) Color(0xFF1A1A1C) else Color.White
    val raised @Composable get() = if (k.dark) Color(0xFF3A3A3C) else Color(0xFFEFF1ED)
    /**
     * Theme text colour at 10% alpha, so it adapts without a dark check.
     */
    val line @Composable get() = k.text.copy(alpha = 0.10f)
    val accentText @Composable get() = if (k.dark) Palette.orange else Color(0xFFC2410C)
    /**
     * Fixed and non-composable, so it is the same colour in both themes.
     */
    val mutedOnWhite = Color(0xFF61605D)
}
