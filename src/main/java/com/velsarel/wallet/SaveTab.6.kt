/*
 * Shows one vault as a sheet: it fetches the vault list from store.api whenever
 * store.vaultsVersion changes, keeps the entry whose id matches, and keeps any failure message in
 * remembered state. Once a vault is found, it draws three cards: a summary with the amount and
 * progress, lock settings, and recent activity. Every action is sent out through open as a Sheet
 * value rather than handled here, and the Back button calls close.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds part of the save tab: the sheet that shows one vault, its saved
// amount, progress, lock state and activity, with actions to add or take out money.
// Members this part uses that are declared elsewhere in the file:
// fun SavePill(text: String, vector: ImageVector?, color: Color, modifier: Modifier, onClick: () -> Unit)
// fun SaveFigure(d: Double, i: Int)
// fun LockedChip(s: String)
// fun vaultIcon(symbol: String): ImageVector
// fun VaultProgress(vault: Vault)
@Composable
fun VaultDetailSheet(store: Store, id: String, open: (Sheet) -> Unit, close: () -> Unit) {
    // Null means either still loading or no vault in the list has this id, because firstOrNull
    // returns null when nothing matches; both cases show the same placeholder text.
    val vault = remember { mutableStateOf<Vault?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on vaultsVersion, so the effect cancels any running fetch and starts again each time
    // the version changes. The remembered vault is then replaced by the fresh match. A failure
    // whose message is null is stored as the exception's toString.
    LaunchedEffect(store.vaultsVersion) {
        runCatching { store.api.vaults() }
            .onSuccess { vault.value = it.firstOrNull { candidate -> candidate.id == id } }
            .onFailure { error.value = it.message ?: it.toString() }
    }
    // The pair gives the sheet's top button its label and its handler; the content lambda is
    // composed again whenever vault or error changes.
    SheetFrame("Your vault", "Back" to close) {
        // Read once into a local val so the null check below smart-casts it for the rest of the
        // lambda.
        val active = vault.value
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // An error takes precedence over the loading text. The return@Column leaves only this
            // Column's content lambda, so none of the cards are composed until a vault is found.
            if (active == null) {
                T(error.value ?: "Loading…", 14, color = K.secondary)
                return@Column
            }
            Column(modifier = Modifier.v29Card().padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(V29.tile),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(vaultIcon(active.symbol), null, modifier = Modifier.size(22.dp), tint = V29.ink)
                    }
                    // The weighted Spacer takes up all the free width, which pushes the locked
                    // chip against the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    if (active.locked) LockedChip("Locked vault")
                }
                Text(
                    text = active.name,
                    modifier = Modifier.padding(top = 14.dp),
                    style = V29.text(28, FontWeight.SemiBold, letterSpacing = -1.2f),
                )
                Text(
                    text = Sw.t("You've set aside"),
                    modifier = Modifier.padding(top = 14.dp),
                    style = V29.text(14, color = V29.muted),
                )
                SaveFigure(active.saved, 38)
                // Sw.t fills the %s with the goal formatted by Pesa.money, so a goal of 5000.0 is
                // shown through that formatter inside the sentence.
                Text(
                    text = Sw.t("of your %s goal", Pesa.money(active.goal)),
                    modifier = Modifier.padding(bottom = 10.dp),
                    style = V29.text(15, color = V29.muted),
                )
                VaultProgress(active)
                Row(modifier = Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    // The second argument picks the fund sheet's action: 0 for adding money, 1 for
                    // taking it out; the lock settings card below opens it with 2.
                    SavePill("Add money", Ic.plus, V29.lime, Modifier.weight(1f)) {
                        open(Sheet.VaultFund(active.id, 0))
                    }
                    SavePill("Take out", null, V29.action2, Modifier.weight(1f)) {
                        open(Sheet.VaultFund(active.id, 1))
                    }
                }
            }
            // Translated once and passed to press as the card's description, so the whole card
            // acts as a single tap target for the fund sheet's third action.
            val lockDescription = Sw.t("Lock settings")
            Row(
                modifier = Modifier
                    .v29Card()
                    .press(lockDescription) { open(Sheet.VaultFund(active.id, 2)) }
                    .padding(22.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Ic.lock, null, modifier = Modifier.size(22.dp), tint = V29.ink)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The heading only says whether the vault is locked; the detailed wording
                    // comes from the vault's own lockText underneath.
                    Text(
                        text = Sw.t(if (active.locked) "Kept for the goal." else "Open any time."),
                        style = V29.text(16, FontWeight.SemiBold),
                    )
                    Text(
                        text = active.lockText,
                        style = V29.text(15, color = V29.muted).copy(lineHeight = 22.sp),
                    )
                }
            }
            Column(modifier = Modifier.v29Card().padding(horizontal = 22.dp, vertical = 18.dp)) {
                Text(
                    text = Sw.t("Vault activity"),
                    modifier = Modifier.padding(bottom = 6.dp),
                    style = V29.text(20, FontWeight.SemiBold, letterSpacing = -0.8f),
                )
                // A null activity list counts as empty. A line belongs to this vault only if its
                // lineType starts with "vault_" and its counterparty contains the vault name,
                // ignoring case; a vault named "School fees" matches a counterparty of "To school
                // fees".
                val own = (store.activity.orEmpty())
                    .filter { it.lineType.startsWith("vault_") && it.counterparty.contains(active.name, ignoreCase = true) }
                // With no matching lines, a clock icon and a hint take the list's place, so the
                // card never shows only a title.
                if (own.isEmpty()) {
                    Row(
                        modifier = Modifier.padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(V29.tile),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Ic.clock, null, modifier = Modifier.size(20.dp), tint = V29.muted)
                        }
                        Text(
                            text = Sw.t("Your next contribution will appear here."),
                            style = V29.text(15, color = V29.muted),
                        )
                    }
                } else {
                    // Tapping a row opens the detail sheet for that ledger line, passing the item
                    // from the filtered list.
                    LedgerList(own) { open(Sheet.Detail(it)) }
                }
            }
        }
    }
}
