/*
 * Two small composables share a 44dp size: one shows an icon centred in a filled circle, the other
 * a full-width tappable "Back" row that runs the caller's action.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable internal fun InkIcon(vector: ImageVector) {
    Box(Modifier.size(44.dp).clip(CircleShape).background(K.ink), contentAlignment = Alignment.Center) {
        // The null content description gives the icon no accessibility label, so it is treated as
        // decorative.
        Icon(vector, null, tint = K.onInk)
    }
}

@Composable internal fun BackLink(action: () -> Unit) {
    // The minimum height keeps the row at least 44dp tall even when the text is shorter, and press
    // receives the action as its onClick.
    Box(Modifier.fillMaxWidth().heightIn(min = 44.dp)
        .press(Sw.t("Back"), onClick = action), contentAlignment = Alignment.Center
    ) { T("Back", 14, FontWeight.SemiBold) }
}
