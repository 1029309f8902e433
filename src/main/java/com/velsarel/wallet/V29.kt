/*
 * Holds the wallet UI's visual constants: an Inter font family, colour getters, fixed colours and
 * a text-style builder. Each colour getter is @Composable and picks at read time between a value
 * from k when k.dark is true and a fixed light colour. It must therefore be read inside
 * composition, and it reflects the current mode on every read.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object V29 {
    /**
     * Maps each Inter file to its weight, so a TextStyle asking for Normal, Medium, SemiBold or
     * Bold resolves to the matching font.
     */
    val inter = FontFamily(
        Font(R.font.inter_regular, FontWeight.Normal),
        Font(R.font.inter_medium, FontWeight.Medium),
        Font(R.font.inter_semibold, FontWeight.SemiBold),
        Font(R.font.inter_bold, FontWeight.Bold),
    )

    val canvas @Composable get() = if (k.dark) k.background else Color(0xFFF3F4F3)
    val card @Composable get() = if (k.dark) k.surface else Color.White
    val tabBar @Composable get() = if (k.dark) k.background else Color.White

    val ink @Composable get() = if (k.dark) k.text else Color(0xFF151714)
    /**
     * Accent has no colour of its own and tracks ink in both modes.
     */
    val accent @Composable get() = ink
    val hairline @Composable get() = k.hairline
    val muted @Composable get() = if (k.dark) k.secondary else Color(0xFF626660)
    val tabOff @Composable get() = if (k.dark) k.secondary else Color(0xFF747871)

    val chip @Composable get() = if (k.dark) k.chip else Color(0xFFF2F4EF)
    val halo @Composable get() = if (k.dark) k.chip else Color(0xFFE9ECE6)
    val decimals @Composable get() = if (k.dark) k.secondary else Color(0xFF92988C)
    val action2 @Composable get() = if (k.dark) k.chip else Color(0xFFEFF1ED)
    val action3 @Composable get() = if (k.dark) k.chip else Color(0xFFF3F4F1)
    val newPerson @Composable get() = if (k.dark) k.chip else Color(0xFFF5F6F2)
    val disabled @Composable get() = if (k.dark) k.chip else Color(0xFFE3E6DF)
    val tile @Composable get() = if (k.dark) k.chip else Color(0xFFF3F5EF)
    val field @Composable get() = if (k.dark) k.chip else Color(0xFFF3F4F1)
    /**
     * Unlike the getters above, notice keeps fixed colours in both modes, and credit below
     * switches to lime in dark mode rather than to a value from k.
     */
    val notice @Composable get() = if (k.dark) Color(0xFF1E2A12) else Color(0xFFEAF5DC)
    val credit @Composable get() = if (k.dark) lime else Color(0xFF3F7D17)

    /**
     * These colours stay the same in both modes.
     */
    val lime = Color(0xFFA6FF39)
    val onLime = Color(0xFF151714)
    val newBorder = Color(0xFFC5CCBD)
    val strip = Color(0xFF151714)
    val handle = Color(0xFFC3CABD)

    /**
     * Line height is 1.4 times the size, so text(14) gives 14sp type with a 19.6sp line height;
     * size is a Number so Int and Float both work.
     */
    @Composable
    fun text(
        size: Number,
        weight: FontWeight = FontWeight.Normal,
        color: Color = ink,
        letterSpacing: Float = 0f,
    ): TextStyle = TextStyle(
        color = color,
        fontSize = size.toFloat().sp,
        fontWeight = weight,
        fontFamily = inter,
        letterSpacing = letterSpacing.sp,
        lineHeight = (size.toFloat() * 1.4f).sp,
    )
}
