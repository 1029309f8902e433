/*
 * Draws one selectable choice tile: a rounded image, or a grid icon when there is no image key,
 * above a centered label of up to two lines. The caller supplies the selected flag and the click
 * callback, and the tile keeps no state of its own, so selection changes only when the caller
 * passes a new value.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun Tile(imageKey: String?, label: String, selected: Boolean, size: Int, onClick: () -> Unit) {
    // The column is size + 8 dp wide, matching the image box: 4 dp padding on each side around the
    // image, with the 3 dp ring drawn inside that padding, so size 64 gives 72 dp.
    Column(
        Modifier.width((size + 8).dp).press(label, Role.Tab, onClick = onClick).padding(top = 3.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Image tiles show selection as a ring; the fallback tile fills its background instead.
        Box(
            Modifier.border(3.dp, if (selected && imageKey != null) V29.lime else Color.Transparent, RoundedCornerShape(24.dp)).padding(4.dp),
        ) {
            if (imageKey == null) {
                Box(
                    Modifier.size(size.dp).clip(RoundedCornerShape(21.dp)).background(if (selected) V29.lime else V29.field),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon passes a null content description, so it has no spoken text of its
                    // own.
                    Icon(Icons.Outlined.GridView, null, Modifier.size(24.dp), tint = if (selected) V29.onLime else K.text)
                }
            } else {
                CatImage(imageKey, Modifier.size(size.dp).clip(RoundedCornerShape(21.dp)).background(V29.field))
            }
        }
        // The weight also switches with selection, so the label marks the chosen tile whether it
        // shows an image or the icon.
        T(label, 13, if (selected) FontWeight.SemiBold else FontWeight.Medium, maxLines = 2, align = TextAlign.Center)
    }
}
