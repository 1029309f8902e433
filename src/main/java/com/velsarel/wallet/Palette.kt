/*
 * Defines the colour tokens the UI draws with, as one immutable set for light mode and one for
 * dark. Screens pick Light or Dark and read its fields. A few derived tokens are recomputed from
 * text on every access.
 */
package com.velsarel.wallet

import androidx.compose.ui.graphics.Color

// The app's colour palette, in a light and a dark variant.
data class Palette(
    val dark: Boolean,
    val background: Color,  // app background
    val surface: Color,  // card background
    val text: Color,  // primary text
    val secondary: Color,  // secondary text
    val ink: Color,
    val onInk: Color,  // text placed on an `ink` fill
    val chip: Color,  // neutral chip
    val hero: Color,
    val heroRaised: Color,
    val positive: Color,
    val negative: Color,
    val warning: Color,
    val panelTop: Color,  // panel gradient
    val panelBottom: Color,
    val gain: Color,
) {
    /**
     * Derived from text, not ink. In both variants text and ink hold the same value, so the muted
     * and faint shades match either.
     */
    val inkMuted: Color get() = text.copy(alpha = 0.62f)
    val inkFaint: Color get() = text.copy(alpha = 0.58f)
    /**
     * In Dark this gives white at 8% opacity.
     */
    val hairline: Color get() = text.copy(alpha = 0.08f)
    /**
     * Uses a fixed base colour rather than warning, so both variants get the same 12% tint.
     */
    val warningSurface: Color get() = Color(0xFFB98900).copy(alpha = 0.12f)

    /**
     * Shared accent constants, readable without a palette instance. green is declared above Dark,
     * which reads it during initialization.
     */
    companion object {
        val green = Color(0xFFADFF02)
        val pink  = Color(0xFFFA00FF)
        val indigo = Color(0xFF02BBFF)
        val orange = Color(0xFFFF6700)
        val stickerGrey = Color(0xFFD1D1D1)

        val Light = Palette(
            dark = false,
            background = Color(0xFFF3F4F3), surface = Color.White,
            text = Color(0xFF151714), secondary = Color(0xFF626660),
            ink = Color(0xFF151714), onInk = Color.White,
            chip = Color(0xFFF2F4EF), hero = Color(0xFF000100), heroRaised = Color(0xFF3A3A3A),
            positive = Color(0xFF1A7F4B), negative = Color(0xFFB42318), warning = Color(0xFF8A5D00),
            panelTop = Color(0xFFE4FBB0), panelBottom = Color(0xFFF6FDE8),
            gain = Color(0xFF1A6B3F),
        )
        // gain reuses the companion green here, while Light sets its own gain value.
        val Dark = Palette(
            dark = true,
            background = Color.Black, surface = Color(0xFF1C1C1E),
            text = Color.White, secondary = Color(0xFFA1A09C),
            ink = Color.White, onInk = Color.Black,
            chip = Color(0xFF2C2C2E), hero = Color(0xFF2C2C2E), heroRaised = Color(0xFF48484A),
            positive = Color(0xFF4ADE80), negative = Color(0xFFF87171), warning = Color(0xFFFBBF24),
            panelTop = Color(0xFF16210A), panelBottom = Color(0xFF0B0F06),
            gain = green,
        )
    }
}
