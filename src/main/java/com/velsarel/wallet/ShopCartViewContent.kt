/*
 * Renders the shopping bag screen from a shared ShopState and a few mutable states handed in by
 * the caller. invoke first shows any pending error, then picks one of three views: a loading
 * indicator, an empty-bag prompt, or the full bag with a header, one card per store and a summary
 * card. Every quantity change and removal goes through set, which receives the same scope, busy
 * and error states. Edit controls and checkout are enabled only while busyState is null.
 * Navigation works by pushing routes onto shop.path or clearing it.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope

/* Bag content of ShopCartView: lines grouped by seller, totals and the checkout button. */
internal class ShopCartViewContent(
    private val shop: ShopState,
    private val errorState: MutableState<String?>,
    private val loadedState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke() {
        run {
            // The error banner is drawn before the branch below, so it appears above the loading,
            // empty or full view alike.
            val error = errorState.value
            error?.let { ShopError(it) }
            if (shop.cart.stores.isEmpty()) {
                // loadedState separates a bag that has not been fetched yet from one that is truly
                // empty, so an empty store list before loading shows Loading instead of the empty
                // message.
                if (loadedState.value) {
                    // Keyed on shop, so the same lambda is kept across recompositions until the
                    // state object changes; it empties shop.path.
                    val goShop = remember(shop) { { shop.path.clear() } }
                    EmptyBag("Your bag is empty.", goShop)
                } else {
                    Loading()
                }
            } else {
                // The cart's item count feeds both the header and the Items row of the summary.
                val count = shop.cart.count
                Column {
                    Text(
                        text = Sw.t("Your bag"),
                        style = V29.text(30, FontWeight.SemiBold, letterSpacing = -1.4f),
                    )
                    // The singular text is chosen for exactly 1: a count of 3 with 2 stores reads
                    // as 3 items · 2 sellers, and a count of 1 with 1 store reads as 1 item · One
                    // seller.
                    Text(
                        text = "${if (count == 1) Sw.t("1 item") else Sw.t("%d items", count)} · ${if (shop.cart.stores.size == 1) Sw.t("One seller") else Sw.t("%d sellers", shop.cart.stores.size)}",
                        style = V29.text(16, color = V29.muted),
                    )
                }
                shop.cart.stores.forEach { store ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(30.dp))
                            .background(V29.card)
                            .padding(20.dp),
                    ) {
                        // The trailing Unit makes the lambda return Unit rather than the Boolean
                        // that add returns, so it fits an onClick of type () -> Unit.
                        val pushStore = remember(shop, store) { { shop.path.add(ShopRoute.Store(store.handle)); Unit } }
                        // The 44dp minimum height gives the tappable store header a comfortable
                        // touch target.
                        Row(
                            Modifier
                                .heightIn(min = 44.dp)
                                .press(store.name, onClick = pushStore),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Ic.store, null, Modifier.size(20.dp), V29.ink)
                            Text(store.name, style = V29.text(17, FontWeight.SemiBold))
                        }
                        Hairline(Modifier.padding(bottom = 14.dp))
                        // A divider is drawn only before the second and later lines, never above
                        // the first.
                        store.lines.forEachIndexed { index, line ->
                            if (index > 0) Hairline(Modifier.padding(vertical = 14.dp))
                            BagLine(line)
                            Row(
                                Modifier.padding(top = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Minus is disabled at qty 1, so this button never takes a line
                                // below 1; taking a line to 0 goes through Remove.
                                QtyButton(
                                    label = "−",
                                    description = Sw.t("One less"),
                                    enabled = line.qty > 1 && busyState.value == null,
                                    onClick = { set(scope, busyState, shop, errorState, line, line.qty - 1) },
                                )
                                Text(line.qty.toString(), Modifier.padding(horizontal = 4.dp), style = V29.text(17, FontWeight.Medium))
                                // The upper bound is min(100, max(stock, 1)). With stock 5, plus
                                // is disabled at qty 5. With stock 250, it stops at 100. With
                                // stock 0, the cap is 1, so a line at qty 1 cannot grow.
                                QtyButton(
                                    label = "+",
                                    description = Sw.t("One more"),
                                    enabled = line.qty < min(100, max(line.stock, 1)) && busyState.value == null,
                                    onClick = { set(scope, busyState, shop, errorState, line, line.qty + 1) },
                                )
                                // Remove sends a target quantity of 0 through the same set call as
                                // the plus and minus buttons.
                                Text(
                                    text = Sw.t("Remove"),
                                    modifier = Modifier
                                        .heightIn(min = 44.dp)
                                        .press(
                                            Sw.t("Remove"),
                                            enabled = busyState.value == null,
                                            onClick = { set(scope, busyState, shop, errorState, line, 0) },
                                        )
                                        .padding(horizontal = 6.dp, vertical = 12.dp),
                                    style = V29.text(16, color = V29.muted),
                                )
                                // The weighted spacer pushes the line total to the far end of the
                                // row.
                                Spacer(Modifier.weight(1f))
                                // softWrap off and one line keep the amount from breaking across
                                // lines when the row is tight.
                                Text(
                                    ShopModel.money(line.lineTotal),
                                    softWrap = false,
                                    maxLines = 1,
                                    style = V29.text(17, FontWeight.SemiBold),
                                )
                            }
                            // A line marked unavailable shows Sold out when stock is 0. Otherwise
                            // it shows the remaining stock, so stock 2 reads as Only 2 left.
                            if (!line.available) Text(if (line.stock == 0) Sw.t("Sold out") else Sw.t("Only %d left", line.stock), style = V29.text(14, FontWeight.SemiBold, K.negative))
                        }
                    }
                }

                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(30.dp))
                        .background(V29.card)
                        .padding(20.dp),
                ) {
                    // This row sums only each store's itemsTotal. Delivery fees appear as separate
                    // rows and are added only in the total.
                    BagRow(Sw.t("Items (%d)", count), ShopModel.money(shop.cart.stores.sumOf { it.itemsTotal }))
                    // Only a store set to delivery adds a row, as in the total below; a fee of
                    // exactly 0.0 is shown as Free rather than a zero amount.
                    shop.cart.stores.filter { shop.choice(it).delivery }.forEach { store -> store.deliveryFee?.let { fee -> BagRow(Sw.t("Delivery · %s", store.name), if (fee == 0.0) Sw.t("Free") else ShopModel.money(fee)) } }
                    Hairline(Modifier.padding(vertical = 10.dp))
                    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(Sw.t("Total"), Modifier.weight(1f), style = V29.text(18))
                        // The total sums shop.total for each store, which counts a fee only for delivery, as the rows above do.
                        Text(
                            ShopModel.money(shop.cart.stores.sumOf { shop.total(it) }),
                            style = V29.text(28, FontWeight.Bold, letterSpacing = -1.2f),
                        )
                    }
                    // As with pushStore, the explicit Unit keeps the lambda's type as () -> Unit.
                    val goCheckout = remember(shop) { { shop.path.add(ShopRoute.Checkout); Unit } }
                    Box(Modifier.padding(top = 12.dp)) {
                        // Checkout is blocked while any line in any store is unavailable, so
                        // unavailable lines must be changed or removed first, and also while an
                        // edit is in progress.
                        PrimaryPill(
                            text = Sw.t("Continue to checkout"),
                            enabled = shop.cart.stores.none { store -> store.lines.any { !it.available } } && busyState.value == null,
                            onClick = goCheckout,
                        )
                    }
                    Text(
                        Sw.t("Your wallet is charged only when you confirm the order."),
                        modifier = Modifier.padding(top = 12.dp),
                        style = V29.text(15, color = V29.muted),
                    )
                }
            }
        }
    }
}
