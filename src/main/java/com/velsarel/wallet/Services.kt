/*
 * Builds the wallet's services screens: a full tab that sorts services into titled cards, and a
 * smaller home grid of shortcuts. Both lay services out four to a row by chunking a list and
 * giving each cell equal weight. Both check each Service's isLive against store.gates to decide
 * how a tap behaves. In the tab, a service that is not live is disabled and labelled; in the
 * shortcut grid it stays tappable but sends the user to onAll. These functions only read Store and
 * pass taps to the callbacks their callers supply.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun ServicesTab(store: Store, onTap: (Service) -> Unit) {
    Column(
        Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        T("Everything you can do with your PayNest wallet.", 16, color = K.secondary)

        // The members of each group are fixed here, so the tab shows a service only if it appears
        // in one of these three lists, whatever Store holds.
        ServiceGroup("Pay and get paid", listOf(Service.SCAN, Service.GET_PAID, Service.PURPOSE, Service.SPLIT, Service.BILLS, Service.TICKETS, Service.REPORT_SCAM), store, onTap)
        ServiceGroup("Everyday", listOf(Service.RIDE, Service.SHOP, Service.DISCOVER, Service.HEALTH, Service.INCOME, Service.ID_SAFE), store, onTap)
        ServiceGroup("Save together", listOf(Service.VAULTS, Service.MCHEZO, Service.POTS, Service.FAMILY, Service.LOANS, Service.RED_PACKETS, Service.INVITE), store, onTap)
    }
}

/** A titled card of service tiles, four to a row. */
@Composable
private fun ServiceGroup(title: String, services: List<Service>, store: Store, onTap: (Service) -> Unit) {
    Column(
        Modifier.v29Card().padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        V29Section(title, Modifier.padding(horizontal = 4.dp))
        // chunked(4) leaves a shorter last row when the count is not a multiple of four; for
        // example, the seven "Pay and get paid" services give rows of 4 and 3.
        services.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEach { s ->
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Liveness is worked out once per tile from store.gates and passed down,
                        // so ServiceTile never reads Store itself.
                        ServiceTile(s, s.isLive(store.gates)) { onTap(s) }
                    }
                }
                // Pads the short last row with weighted spacers so its tiles keep the width of a
                // full row; a row of 3 gets one spacer, and the six "Everyday" services leave a
                // second row of 2 that gets two.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun ServiceTile(service: Service, live: Boolean, onTap: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().press(
            // Screen readers are told when a service is not live yet.
            label = service.title + if (live) "" else ", " + Sw.t("Coming soon"),
            enabled = live,
            onClick = onTap,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A service that is not live yet is faded.
        Box(Modifier.alpha(if (live) 1f else 0.45f)) {
            StickerIcon(service.icon, service.fill, service.tilt, 60)
        }
        // The title dims together with the icon when not live, and up to three lines let longer
        // names wrap instead of being cut off.
        T(service.short, 12, FontWeight.Medium,
            color = if (live) K.text else K.secondary,
            maxLines = 3, align = TextAlign.Center)
        if (!live) {
            // The visible form of the suffix that screen readers hear.
            T("Coming soon", 11, color = K.secondary, maxLines = 2, align = TextAlign.Center)
        }
    }
}

// The home grid of shortcuts to services, ordered by use (Store.useCounts), in
// rows of four, always ending with an "All services" tile that calls onAll.
// A shortcut to a service that is not live yet calls onAll as well.
@Composable
fun ServicesShortcuts(store: Store, onTap: (Service) -> Unit, onAll: () -> Unit) {
    Column(
        Modifier.v29Card().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Bottom alignment keeps the smaller hint level with the foot of the section title.
        Row(verticalAlignment = Alignment.Bottom) {
            V29Section("Services", Modifier.weight(1f))
            // Shown only once the user has any recorded service use.
            if (store.serviceUse.isNotEmpty()) {
                T("Ordered by what you use", 12, color = K.secondary)
            }
        }
        // Shortcuts are rebuilt from the use counts on each composition, so the order follows
        // Store as it changes.
        val shortcuts = Service.shortcuts(store.useCounts())
        // "All services" is always the grid's final tile.
        val allTiles: List<Service?> = shortcuts + listOf(null)
        // The null tile is appended before chunking, so there are shortcuts.size + 1 tiles; 7
        // shortcuts fill two full rows, while 8 leave the null alone in a third. No spacers pad
        // the last row here, so fewer tiles share its whole width.
        allTiles.chunked(4).forEach { chunk ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                chunk.forEach { service ->
                    val item = Modifier.weight(1f).heightIn(min = 80.dp)
                    // A null service marks the "All services" tile, which is why the label falls
                    // back to that text.
                    val label = service?.short ?: "All services"
                    when {
                        service == null -> Column(
                            item.press(label = label, onClick = onAll),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // A fixed grid icon with zero tilt, so this tile never depends on any
                            // Service.
                            StickerIcon(Icons.Outlined.GridView, Palette.stickerGrey, 0f, 46)
                            T(label, 12, FontWeight.Medium, maxLines = 2, align = TextAlign.Center)
                        }
                        else -> Column(
                            item.press(label = label, onClick = { if (service.isLive(store.gates)) onTap(service) else onAll() }),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Drawn at size 46, smaller than the tab's 60, to suit the compact
                            // grid.
                            StickerIcon(service.icon, service.fill, service.tilt, 46)
                            T(label, 12, FontWeight.Medium, maxLines = 2, align = TextAlign.Center)
                        }
                    }
                }
            }
        }
    }
}
