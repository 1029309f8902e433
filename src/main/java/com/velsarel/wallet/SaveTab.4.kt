/*
 * Chooses a vault's icon from its symbol name, falling back to the save icon for any unmatched
 * name, and draws a vault's progress as a rounded bar above a row of two labels. VaultProgress
 * reads only the vault's progress, goal and saved values.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlin.math.max

// Picks the icon shown for a savings vault from its symbol name.
fun vaultIcon(symbol: String): ImageVector = when (symbol) {
    "gift.fill" -> Ic.gift
    "shield.lefthalf.filled" -> Ic.shield
    "airplane" -> Ic.location
    "house.fill" -> Ic.home
    "car.fill", "bicycle" -> Ic.ride
    "graduationcap.fill" -> Ic.bag
    "heart.fill" -> Ic.heart
    else -> Ic.save
}

@Composable
internal fun VaultProgress(vault: Vault) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape)
                .background(V29.field),
        ) {
            // The fill width is the progress fraction but never below 0.02, so a vault at zero
            // still shows a sliver; progress 0.375 fills 37.5% of the track.
            Box(
                modifier = Modifier
                    .fillMaxWidth(max(0.02f, vault.progress.toFloat()))
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(V29.ink),
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            // Truncates to a whole percent, so 0.375 shows 37 and 0.999 shows 99.
            Text(
                Sw.t("%d%% of the way", (vault.progress * 100).toInt()),
                modifier = Modifier.weight(1f),
                style = V29.text(13, color = V29.muted),
            )
            // Clamped at zero so overshooting reads as reached: goal 500 with saved 620 gives 0,
            // while saved 320 gives 180 to go.
            val left = max(0.0, vault.goal - vault.saved)
            Text(
                if (left > 0.0) Sw.t("%s to go", Pesa.money(left)) else Sw.t("Goal reached"),
                style = V29.text(13, color = V29.muted),
            )
        }
    }
}
