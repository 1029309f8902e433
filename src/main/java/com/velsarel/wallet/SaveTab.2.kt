/*
 * Shows the saving screen: it loads vaults and circles through store.api, then draws a total-saved
 * card, one card per vault, and up to three circle cards. Every tap hands a Sheet to open, so this
 * composable only chooses which sheet and never changes data itself. Vaults are fetched again each
 * time store.vaultsVersion changes, while circles are fetched only once.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun SaveTab(store: Store, open: (Sheet) -> Unit) {
    // Null means the vault list has not loaded yet, or its first load failed; the caption below
    // shows "…" only in that state.
    var vaults by remember { mutableStateOf<List<Vault>?>(null) }
    var circles by remember { mutableStateOf<List<Circle>>(emptyList()) }
    val version = store.vaultsVersion
    // Reload the vaults whenever the vault version changes; a failed load keeps the last list.
    LaunchedEffect(version) { runCatching { store.api.vaults() } .onSuccess { vaults = it } }
    // Keyed on Unit, so this runs once while SaveTab stays in composition; a failed load leaves
    // the empty list, which shows the placeholder card.
    LaunchedEffect(Unit) { runCatching { store.api.circles() } .onSuccess { circles = it } }
    // Until the first load succeeds, the total and the vault section use an empty list.
    val list = vaults ?: emptyList()

    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        V29Title("Big plans.\nLittle by little.")
        // Total saved card.
        Column(
            Modifier.v29Card().padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Sw.t("Total saved"), Modifier.weight(1f), style = V29.text(14, color = V29.muted))
                Box(Modifier.size(34.dp).clip(CircleShape).background(V29.tile), contentAlignment = Alignment.Center) {
                    Icon(Ic.save, null, Modifier.size(18.dp), V29.ink)
                }
            }
            // An empty list sums to zero, so the figure reads zero both before loading and when no
            // vaults exist.
            val saved = list.sumOf { it.saved }
            SaveFigure(saved, 38)
            Text(
                when {
                    vaults == null -> "…"
                    list.isEmpty() -> Sw.t("No vaults yet. Start one for a goal.")
                    // The caption picks the singular form for one vault and the counted form
                    // otherwise, so three vaults read "Across 3 personal vaults".
                    list.size == 1 -> Sw.t("In 1 personal vault")
                    else -> Sw.t("Across %d personal vaults", list.size)
                },
                style = V29.text(14, color = V29.muted)
            )
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                SavePill("Add money", Ic.plus, V29.lime, Modifier.weight(1f)) {
                    // Passes the current list, which may be empty.
                    openAddMoney(open, list)
                }
                SavePill("New vault", null, V29.action2, Modifier.weight(1f)) { open(Sheet.NewVault) }
            }
        }

        if (list.isNotEmpty()) {
            V29Section("Your vaults", Modifier.padding(top = 8.dp), "A little closer, every time.")
            for (vault in list) VaultCard(vault) { openVault(open, vault) }
        }

        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(Sw.t("Save together"), Modifier.weight(1f), style = V29.text(18, FontWeight.SemiBold, letterSpacing = -0.72f))
            Text(
                Sw.t("See Mchezo"),
                Modifier.heightIn(min = 44.dp).press(Sw.t("See Mchezo")) { open(Sheet.Mchezo()) }.padding(vertical = 12.dp),
                style = V29.text(14, FontWeight.Medium, V29.muted)
            )
        }
        // With no circles, one placeholder card stands in for them and opens Mchezo with true.
        if (circles.isEmpty()) TogetherCard(null) { open(Sheet.Mchezo(true)) }
        // Only the first three circles get cards; the See Mchezo link leads to the rest.
        for (circle in circles.take(3)) TogetherCard(circle) { openCircle(open, circle) }
    }
}
