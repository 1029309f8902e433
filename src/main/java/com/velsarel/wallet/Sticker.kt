/*
 * Draws a square rounded tile with one centered icon, scaling its corners and icon from the single
 * size value.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Rounded tile of [size] dp with a centered icon rotated by [rotation] degrees. */
@Composable
fun StickerIcon(
    icon: ImageVector, color: Color, padding: Float = 0f, size: Int = 52, rotation: Float = 0f
) {
    // Corner radius is 35% of the side, so the default 52 gives 18.2 dp; clipping before
    // background keeps the fill inside the rounded shape.
    Box(Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.35f).dp)).background(V29.tile),
        contentAlignment = Alignment.Center) {
        // The icon spans 44% of the side (52 gives about 22.9 dp), and rotation turns only the
        // icon, not the tile.
        Icon(icon, null, Modifier.size((size * 0.44f).dp).rotate(rotation), tint = k.text)
    }
}
