/*
 * Draws a compact notice row that puts a small icon beside a line of text and gives both the same
 * tint colour.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable fun Notice(icon: androidx.compose.ui.graphics.vector.ImageVector, text: String, tint: Color) {
    // Top alignment keeps the icon level with the first line when the text wraps to several lines.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The null content description leaves the icon without its own spoken label, and the 1dp
        // top padding moves it slightly down.
        Icon(icon, null, Modifier.size(14.dp).padding(top = 1.dp), tint = tint)
        T(text, 12, color = tint)
    }
}
