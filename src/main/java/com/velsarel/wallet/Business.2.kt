/*
 * Loads the user's business account and shows the matching view: a spinner, an error card with
 * retry, the dashboard, or a card for opening an account. A launched effect writes the result into
 * the shared `load` and `activity` state, and the `when` block below renders from that state. The
 * effect reruns whenever `retry` or `store.businessVersion` changes. A web dashboard button and a
 * report shortcut follow the main content.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

@Composable
fun BusinessTab(store: Store, open: (Sheet) -> Unit) {
    // A retry or a new business version reloads the tab.
    var load by remember { mutableStateOf<Load>(Load.Loading) }
    // Kept apart from `load` so a failed activity fetch does not hide the account itself.
    var activity by remember { mutableStateOf(emptyList<BusinessActivity>()) }
    var retry by remember { mutableIntStateOf(0) }

    // A rerun does not reset `load` to Loading, so the previous view stays visible until the new
    // result arrives.
    LaunchedEffect(retry, store.businessVersion) {
        try {
            val b = store.api.business()
            // A null result means there is no business account, which selects the open-account
            // card.
            if (b == null) load = Load.None
            else {
                load = Load.Ready(b)
                // Fetched after `load` is already Ready, so the dashboard first draws with the
                // previous list. An error here yields an empty list instead of the Failed state.
                activity = runCatching { store.api.businessActivity(b) }.getOrDefault(emptyList())
            }
        } catch (e: CancellationException) {
            // Preserve structured concurrency — never swallow a cancel as an error.
            throw e
        } catch (e: Exception) {
            // With no exception message the card shows blank text, but the retry pill still works.
            load = Load.Failed(e.message ?: "")
        }
    }

    Column(
        Modifier.padding(16.dp).padding(bottom = 90.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Binding to `l` gives a stable value that can be smart-cast, since `load` is a delegated
        // property.
        when (val l = load) {
            Load.Loading -> Box(
                Modifier.fillMaxWidth().padding(40.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = k.ink) }
            is Load.Failed -> Column(
                Modifier.fillMaxWidth().kitCard().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                T(l.error, 14, color = k.negative)
                // Changing `retry` changes an effect key, which restarts the load.
                OutlinePill("Try again", onClick = { retry++ })
            }
            is Load.Ready -> Dashboard(store, l.b, activity, open)
            // The new account goes straight to Ready without a refetch, so `activity` keeps its
            // current list.
            Load.None -> OpenBusinessCard(store) { load = Load.Ready(it) }
        }
        // A loaded business account also gets the web dashboard button.
        if (load is Load.Ready) WebDashboardButton(store)

        // Opens the 6-month report sheet.
        Row(
            Modifier.fillMaxWidth().kitCard()
                .press(Sw.t("6-month report"), scale = 0.98f) { open(Sheet.Report) }
                .padding(14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.BarChart, null, Modifier.size(20.dp), tint = k.text)
            T("  " + Sw.t("6-month report"), 14, FontWeight.SemiBold)
        }
    }
}
