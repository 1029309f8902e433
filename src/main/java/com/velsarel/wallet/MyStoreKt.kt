/*
 * Shows a seller's own store in a sheet. It loads the store record, then its orders and products,
 * and lets the seller share the store link, open or close the store, open an order, or start an
 * import. Loading runs in a LaunchedEffect keyed on reloadKey, so bumping that key refetches
 * everything. Status changes run on the composition's scope, and the busy flag keeps a second
 * change from starting. The order detail and import screens replace the sheet through early
 * returns, and closing the store first asks for confirmation before calling setStatus("draft").
 */
package com.velsarel.wallet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * close is called by the sheet's Close action and also when the load finds no store, so callers
 * should treat it as "dismiss the sheet" in both cases.
 */
@Composable
fun MyStoreSheet(store: Store, b: BusinessAccount, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null shop means either still loading or a failed load; the spinner below tells these apart
    // by also checking error.
    var shop by remember { mutableStateOf<MyShopStore?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // For both lists, null means still loading and shows a small spinner, while an empty list
    // means loaded with nothing in it and shows a hint.
    var orders by remember { mutableStateOf<List<MyShopOrder>?>(null) }
    var products by remember { mutableStateOf<List<MyShopProduct>?>(null) }
    // busy is set while a status change is in flight; it turns the pill labels into "Saving…" and
    // makes setStatus ignore further taps.
    var busy by remember { mutableStateOf(false) }
    var confirmClose by remember { mutableStateOf(false) }
    // Holds an order id rather than the order itself, so the detail screen always shows the
    // current entry in orders; an id missing from the list just leaves the sheet showing.
    var openOrder by remember { mutableStateOf<Long?>(null) }
    var importing by remember { mutableStateOf(false) }

    // Incrementing this restarts the effect below, which cancels any load still running and
    // fetches everything again.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Load the store first, then its orders and products; no store closes the sheet.
    LaunchedEffect(reloadKey) {
        try {
            // myShop returns a pair, and only its second value is kept here.
            shop = store.api.myShop(b).second
            // Copied to a local because a delegated var cannot be smart-cast after the null check.
            val s = shop
            if (s == null) {
                close()
                return@LaunchedEffect
            }
            // coroutineScope returns only after the coroutines started inside it finish, and any
            // failure reaches the catch below, so error is cleared only once loading completes
            // without throwing.
            coroutineScope {
                loadMyStoreSheet(store, b, { orders = it }, { products = it })
            }
            error = null
        } catch (e: Exception) {
            // Cancellation is rethrown so that a new reloadKey or leaving the composition stops
            // the effect quietly instead of showing a message.
            if (e is CancellationException) throw e
            error = e.message
        }
    }

    // Does nothing when there is no store yet or a change is already running; on success the
    // returned store replaces shop, so the badge and buttons redraw from the server's answer.
    fun setStatus(status: String) {
        val s = shop ?: return
        if (busy) return
        // The old error is cleared so a message from an earlier attempt does not linger beside the
        // new one.
        busy = true; error = null
        scope.launch {
            try {
                val r = store.api.setMyShopStatus(b, status)
                shop = r
            } catch (e: Exception) { if (e is CancellationException) throw e; error = e.message }
            // Reached after both success and an ordinary failure, so the buttons unlock either
            // way.
            busy = false
        }
    }

    // When the chosen id matches a loaded order, the detail screen is drawn instead of the sheet.
    openOrder?.let { id ->
        orders?.firstOrNull { it.id == id }?.let {
            OrderScreen(store, b, it, back = { openOrder = null },
                onChanged = { o -> orders = orders?.map { if (it.id == o.id) o else it } })
            return
        }
    }

    // The import screen takes over the sheet; onImported bumps reloadKey, and the effect above is
    // still composed, so the data refreshes even before the user goes back.
    if (importing) {
        ImportScreen(store, b, back = { importing = false },
            onImported = { reloadKey++ })
        return
    }

    // The dialog is drawn over the sheet; confirming calls setStatus("draft"), and dismissing or
    // cancelling only hides it.
    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClose = false
                    setStatus("draft")
                }) { ConfirmCloseButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { confirmClose = false }) { CancelCloseButtonLabel() } },
            title = { ConfirmCloseTitle() },
            text = { ConfirmCloseMessage() }
        )
    }

    SheetFrame(
        title = "My store",
        action = "Close" to close,
        background = K.background
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The full-size spinner shows only while nothing has loaded and nothing has failed;
            // after a failed first load only the error text remains.
            if (shop == null && error == null) {
                Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) {
                    CircularProgressIndicator(color = K.ink)
                }
            }
            shop?.let { s ->
                Column(
                    Modifier.fillMaxWidth().kitCard().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    StatusBadge(s.status)
                    Headline(s.name, 26)
                    // "active" offers sharing and closing, "suspended" shows only an explanation,
                    // and every other status, including "draft", offers to open the store.
                    when (s.status) {
                        "active" -> {
                            PrimaryPill("Share store link") {
                                // The shared text is the translated template filled with the store
                                // name, followed by a newline and the store link.
                                share(ctx, Sw.t("Shop %s on VelsaRel", s.name) + "\n${MyStoreRules.storeLink(s.handle)}")
                            }
                            T(MyStoreRules.storeLink(s.handle), 12, color = K.inkFaint)
                            // This pill stays tappable while busy but ignores the tap, whereas the
                            // open pill below is disabled through its enabled argument.
                            OutlinePill(
                                if (busy) "Saving…" else "Close store"
                            ) { if (!busy) confirmClose = true }
                        }
                        "suspended" ->
                            T(
                                "Paylane has paused this store. Buyers can't see it. Contact Paylane support to find out why.",
                                13,
                                color = K.inkFaint
                            )
                        else -> {
                            T(
                                "Buyers can't see your store yet. Open it to show it and its products on sale in the Paylane app.",
                                13,
                                color = K.inkFaint
                            )
                            PrimaryPill(if (busy) "Saving…" else "Open store", !busy) {
                                setStatus("active")
                            }
                        }
                    }
                }
            }

            // Errors from both the load and status changes appear here, between the status card
            // and the lists.
            error?.let { T(it, 13, color = K.negative) }

            shop?.let { s ->
                Column(
                    Modifier.fillMaxWidth().kitCard().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    T("Orders", 15, FontWeight.SemiBold)
                    orders?.let { list ->
                        if (list.isEmpty()) T("No orders yet. Share your store link so buyers can find you.", 13, color = K.inkFaint)
                        list.forEach { o ->
                            Row(
                                Modifier.fillMaxWidth().heightIn(min = 44.dp)
                                    .press(Sw.t("Order #%d", o.id), scale = 0.98f) { openOrder = o.id },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    T(
                                        Sw.t("Order #%d", o.id) + " · ${o.customer}",
                                        14,
                                        FontWeight.Medium,
                                        maxLines = 1
                                    )
                                    // For example, an order with two teas and one bread reads as
                                    // its status followed by "2× Tea, 1× Bread"; pending orders
                                    // use the stronger text color.
                                    T(
                                        StoreText.status(o.status) + " · " + o.lines.joinToString(", ") { "${it.qty}× ${it.title}" },
                                        12,
                                        color = if (o.status == "pending") K.text else K.inkFaint,
                                        maxLines = 1
                                    )
                                }
                                T(o.money(o.total), 14, FontWeight.SemiBold)
                            }
                        }
                    } ?: CircularProgressIndicator(Modifier.size(24.dp), color = K.ink)
                }

                Column(
                    Modifier.fillMaxWidth().kitCard().padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        T("Products", 15, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        T(
                            "Edit on web ↗",
                            14,
                            FontWeight.SemiBold,
                            modifier = Modifier.heightIn(min = 44.dp).press(role = Role.Button) {
                                // Opens the web page with ACTION_VIEW, leaving the system to pick
                                // an app for it.
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://business.paylane.example/business"))
                                )
                            }.padding(vertical = 12.dp)
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(CircleShape)
                            .background(K.surface)
                            .border(1.dp, K.text.copy(alpha = 0.2f), CircleShape)
                            .press(Sw.t("Scan my store"), enabled = products != null, scale = 0.97f) { importing = true },
                        Arrangement.Center, Alignment.CenterVertically
                    ) {
                        Icon(Icons.Outlined.FileDownload, null, Modifier.size(18.dp), tint = K.ink)
                        // The two leading spaces separate the label from the icon.
                        T("  " + Sw.t("Scan my store"), 15, FontWeight.Medium)
                    }
                    products?.let { list ->
                        if (list.isEmpty()) T("No products yet. Add them on business.paylane.example.", 13, color = K.inkFaint)
                        list.forEach { p ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RemoteImage(marketPhoto(p.photo), Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)))
                                Column(Modifier.weight(1f)) {
                                    T(p.title, 14, FontWeight.Medium, maxLines = 2)
                                    T(
                                        StoreText.product(p.status) + " · " + Sw.t("%d in stock", p.stock),
                                        12,
                                        color = if (p.stock == 0) K.negative else K.inkFaint
                                    )
                                }
                                // Prices are formatted in the store's currency, taken from s in
                                // the enclosing let.
                                T(Pesa.money(p.price, s.currency), 14, FontWeight.SemiBold)
                            }
                        }
                    } ?: CircularProgressIndicator(Modifier.size(24.dp), color = K.ink)
                }

            }
        }
    }
}

/**
 * These pieces fill the close-store confirmation dialog; the confirm label uses the negative
 * color.
 */
@Composable
private fun ConfirmCloseButtonLabel() = T("Close store", 15, FontWeight.SemiBold, K.negative)

@Composable
private fun CancelCloseButtonLabel() = T("Cancel", 15, FontWeight.SemiBold)

@Composable
private fun ConfirmCloseTitle() = T("Close your store?", 18, FontWeight.SemiBold)

@Composable
private fun ConfirmCloseMessage() = T("Buyers can't open it or order until you open it again.", 14)
