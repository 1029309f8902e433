/*
 * Helpers for the savings screen: two extension readers that return the current list held in a
 * state, three functions that turn a tap into a request to show a sheet through the caller's sheet
 * callback, and two small rounded composables, a pressable pill and a static locked chip.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Returns the state's current value, so the state is read wherever this is called.
 */
private fun MutableState<List<Vault>>.vaults(): List<Vault> = value
private fun MutableState<List<Circle>>.circles(): List<Circle> = value

// Funds the first vault, or opens the new-vault sheet when there is none yet.
internal fun openAddMoney(sheet: (Sheet) -> Unit, vaults: List<Vault>) {
    // List order decides which vault is funded.
    val first = vaults.firstOrNull()
    // An empty list gives Sheet.NewVault; a list of two vaults gives VaultFund with the first
    // vault's id.
    sheet(if (first != null) Sheet.VaultFund(first.id, 0) else Sheet.NewVault)
}
/**
 * The sheet gets only the vault's id, not the Vault object.
 */
internal fun openVault(sheet: (Sheet) -> Unit, v: Vault) { sheet(Sheet.VaultDetail(v.id)) }
internal fun openCircle(sheet: (Sheet) -> Unit, c: Circle) { sheet(Sheet.Mchezo(circleId = c.id)) }

@Composable
internal fun SavePill(
    label: String, icon: ImageVector?, bg: Color, modifier: Modifier, onClick: () -> Unit,
) {
    Row(
        modifier
            .height(52.dp)
            .clip(CircleShape)
            .background(bg)
            .press(Sw.t(label), onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Content on the lime background uses its dedicated contrast colour.
        val fg = if (bg == V29.lime) V29.onLime else V29.ink
        // The icon is optional, and the text beside it follows it in the row.
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = fg)
        // Limited to one line so the text fits the fixed 52dp height.
        Text(Sw.t(label), maxLines = 1, style = V29.text(15, FontWeight.SemiBold, fg))
    }
}

@Composable
internal fun LockedChip(label: String = "Locked") {
    Row(
        Modifier
            .clip(CircleShape)
            .background(V29.chip)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ic.lock, null, Modifier.size(13.dp), tint = V29.muted)
        Text(Sw.t(label), style = V29.text(12, FontWeight.Medium, V29.muted))
    }
}
