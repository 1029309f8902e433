/*
 * Draws one savings vault as a tappable card, stacking an icon tile with an optional locked chip,
 * the name with a chevron, the saved amount, the goal line and a progress bar.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun VaultCard(vault: Vault, onClick: () -> Unit) {
    // Padding comes after the card styling and press modifiers, so the 22 dp inset lies inside the
    // pressable surface and taps on it still count.
    Column(
        Modifier
            .v29Card()
            .press(vault.name, scale = 0.98f, onClick = onClick)
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(V29.tile),
                contentAlignment = Alignment.Center,
            ) {
                Icon(vaultIcon(vault.symbol), null, Modifier.size(22.dp), tint = V29.ink)
            }
            // The weighted spacer takes all leftover width and pushes the locked chip to the right
            // edge; an unlocked vault shows only the icon tile.
            Spacer(Modifier.weight(1f))
            if (vault.locked) LockedChip()
        }
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f with maxLines 1 makes a long name get cut off rather than push the chevron
            // out of the row.
            Text(
                vault.name,
                Modifier.weight(1f),
                style = V29.text(19, FontWeight.SemiBold, letterSpacing = (-0.6f)),
                maxLines = 1,
            )
            Icon(Ic.chevronRight, null, Modifier.size(20.dp), tint = V29.ink)
        }
        // Tabular figures keep the amount digits aligned
        Text(
            Pesa.money(vault.saved),
            style = V29.text(26, FontWeight.SemiBold, letterSpacing = (-1f)).copy(fontFeatureSettings = "tnum"),
        )
        // The 10 dp bottom padding adds to the column's 8 dp spacing, leaving a wider gap above
        // the progress bar.
        Text(Sw.t("of %s", Pesa.money(vault.goal)), Modifier.padding(bottom = 10.dp),
            style = V29.text(15, color = V29.muted))
        VaultProgress(vault)
    }
}
