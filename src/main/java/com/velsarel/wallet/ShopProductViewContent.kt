/*
 * Renders a product detail screen as up to three cards: a header with a store link, title, price
 * and photo pager; a purchase card with variant chips, stock note, quantity stepper and add-to-bag
 * button; and a description card shown only when there is a description. All mutable state lives
 * in the objects passed in, so a write to any of them recomposes the screen. A chip tap writes
 * picked, ShopModel.variantFor resolves a variant from it, and that variant drives the price,
 * stock note, quantity limits and button enablement. Adding runs on the given scope through
 * shop.add, and failures are written to errorState.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every value it shows or changes belongs to the caller's state objects
 * and ShopState.
 */
internal class ShopProductViewContent(
    private val picked: SnapshotStateMap<Int, Int>,
    private val productState: MutableState<ShopModel.Product?>,
    private val errorState: MutableState<String?>,
    private val shop: ShopState,
    private val scope: CoroutineScope,
    private val addedState: MutableState<Boolean>,
    private val qtyState: MutableIntState,
    private val busyState: MutableState<Boolean>,
    private val reloadState: MutableIntState,
) {
    @Composable
    fun Content() {
        // Until a product arrives, shows the error if one is set or else the loading view, then
        // returns early so nothing below runs against a null product.
        val product = productState.value ?: run {
            errorState.value?.let { ShopError(it) } ?: Loading()
            return
        }
        // Each entry of dims is destructured below as attribute id, display name and option
        // values; variant is null whenever the current picks do not resolve to one variant.
        val dims = ShopModel.attributes(product.variants)
        val variant = ShopModel.variantFor(product.variants, picked)
        // pageCount is at least 1, so a product with no photos still gets one page; getOrNull
        // returns null for it and the placeholder box icon is drawn instead.
        val pager = rememberPagerState(pageCount = { maxOf(1, product.photos.size) })

        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(30.dp)).background(V29.card).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.press(Sw.t("More from %s", product.storeName)) { shop.path.add(ShopRoute.Store(product.storeHandle)) },
            ) {
                Icon(Ic.store, null, Modifier.size(18.dp), tint = V29.ink)
                Text(product.storeName, style = V29.text(16, FontWeight.Medium))
            }

            Text(product.title, style = V29.text(26, FontWeight.SemiBold, letterSpacing = -1.0f))

            if (product.badge != null) {
                Text(product.badge, style = V29.text(13, color = V29.muted))
            }

            (variant ?: product.lead)?.let { v ->
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(ShopModel.money(v.unitPrice), style = V29.text(32, FontWeight.Bold, letterSpacing = -1.4f))
                    // The struck-through price appears only when compareAt is strictly higher,
                    // e.g. 1200 against 1500 shows both, while 1200 against 1200 shows only 1200.
                    if (v.compareAt != null && v.compareAt > v.unitPrice) {
                        Text(
                            ShopModel.money(v.compareAt),
                            style = V29.text(17, color = V29.muted)
                                .copy(textDecoration = TextDecoration.LineThrough),
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                }
            }

            // Drops a missing unit and an empty town, e.g. unit "kg" with town "" gives "per kg",
            // and both absent gives an empty line.
            val strip = listOfNotNull(product.unit?.let { Sw.t("per %s", it) }, product.storeTown.ifEmpty { null })
            Text(strip.joinToString(" · "), style = V29.text(16, color = V29.muted))

            Box(Modifier.padding(top = 10.dp).fillMaxWidth().height(300.dp).clip(RoundedCornerShape(20.dp)), contentAlignment = Alignment.TopStart) {
                HorizontalPager(state = pager) { index ->
                    product.photos.getOrNull(index)?.let { url ->
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current).data(url).build(),
                            contentDescription = product.title,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize().background(V29.field),
                        )
                    } ?: run {
                        Box(Modifier.fillMaxSize().background(V29.field), contentAlignment = Alignment.Center) {
                            Icon(Ic.box, null, Modifier.size(44.dp), tint = V29.muted)
                        }
                    }
                }
                // Page dots appear only with two or more photos, and the dot matching
                // pager.currentPage is drawn fully opaque.
                if (product.photos.size > 1) {
                    Row(
                        Modifier.align(Alignment.BottomCenter).padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(product.photos.size) { i ->
                            Box(
                                Modifier.size(7.dp).clip(CircleShape).background(
                                    Color.White.copy(alpha = if (pager.currentPage == i) 1f else 0.45f)
                                ),
                            )
                        }
                    }
                }
            }
        }

        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(30.dp)).background(V29.card).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Variant chips, one row per attribute.
            dims.forEach { (attrId, name, values) ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(name, style = V29.text(15, FontWeight.SemiBold))
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each option's on and live flags are computed against the picks as they
                        // stand at this composition.
                        values.forEach { opt ->
                            val on = picked[attrId] == opt.valueId
                            // Dim and disable a value that no variant combines with the current picks.
                            val live = ShopModel.exists(product.variants, picked, attrId, opt.valueId)
                            Text(
                                opt.value,
                                style = V29.text(15, FontWeight.Medium, if (on) V29.card else V29.ink),
                                modifier = Modifier
                                    .alpha(if (live) 1f else 0.35f)
                                    .clip(CircleShape)
                                    .background(if (on) V29.ink else V29.field)
                                    .press(opt.value, enabled = live || on) {
                                        // Any chip tap clears the added flag and resets quantity
                                        // to 1, since a quantity chosen for the old variant may
                                        // exceed the new one's stock.
                                        addedState.value = false
                                        qtyState.intValue = 1
                                        // Tapping an already-picked chip unpicks it; that is why
                                        // enabled is live || on, so a pick that is no longer live
                                        // can still be removed.
                                        if (on) {
                                            picked.remove(attrId)
                                        } else {
                                            picked[attrId] = opt.valueId
                                        }
                                    }
                                    .padding(horizontal = 16.dp, vertical = 11.dp),
                            )
                        }
                    }
                }
            }

            // Stock note for the picked variant, or a prompt for the attributes still unpicked.
            when {
                // Order matters: sold out is checked before low stock; an in-stock variant with
                // stock 3 shows "Only 3 left", and one above 5 shows no note.
                variant != null && !variant.inStock ->
                    Text(Sw.t("Sold out"), style = V29.text(15, FontWeight.SemiBold, color = K.negative))
                variant != null && variant.stock <= 5 ->
                    Text(Sw.t("Only %d left", variant.stock), style = V29.text(14, FontWeight.Medium, color = K.warning))
                variant == null && dims.isNotEmpty() -> {
                    // Lists the names of attributes with no pick yet, joined with commas, e.g.
                    // "Choose Size, Colour".
                    val missing = dims.filter { (id, _, _) -> picked[id] == null }
                    Text(Sw.t("Choose %s", missing.joinToString(", ") { (_, name, _) -> name }), style = V29.text(14, color = V29.muted))
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Sw.t("Quantity"), style = V29.text(17, FontWeight.SemiBold), modifier = Modifier.weight(1f))
                // Both stepper buttons stay disabled unless a resolved variant is in stock.
                val canAdjust = variant?.inStock == true
                QtyButton("−", Sw.t("One less"), enabled = canAdjust && qtyState.intValue > 1) { qtyState.intValue -= 1; addedState.value = false }
                Text("${qtyState.intValue}", style = V29.text(17, FontWeight.Medium), modifier = Modifier.padding(horizontal = 8.dp))
                // The upper limit is stock clamped to 100 and raised to at least 1: stock 3 allows
                // 3, stock 250 allows 100, and stock 0 allows 1.
                QtyButton("+", Sw.t("One more"), enabled = canAdjust && qtyState.intValue < maxOf(1, minOf(variant?.stock ?: 1, 100))) { qtyState.intValue += 1; addedState.value = false }
            }

            Hairline()

            errorState.value?.let { ShopError(it) }

            // Line total for the label, e.g. unitPrice 1200 times quantity 3 passes 3600 to money;
            // null without a variant, so the label then shows no amount.
            val line = variant?.let { ShopModel.money(it.unitPrice * qtyState.intValue) }
            // Precedence is added, then busy, then the default label with its optional total.
            val label = when {
                addedState.value -> Sw.t("Added to your bag")
                busyState.value -> Sw.t("Adding…")
                else -> Sw.t("Add to bag") + (line?.let { " · $it" } ?: "")
            }
            // busyState is set before launching and disables the button, so a second tap cannot
            // start another add while one is running.
            PrimaryPill(label, enabled = variant?.inStock == true && !busyState.value) {
                busyState.value = true; errorState.value = null
                scope.launch {
                    try {
                        // Uses the variant captured when the button was composed; with none, the
                        // coroutine returns without touching busyState.
                        val v = variant ?: return@launch
                        // The add returns the fresh bag, which the shop state keeps.
                        shop.add(v.id, qtyState.intValue)
                        addedState.value = true
                    } catch (e: ApiError) {
                        // Only out_of_stock and price_moved get the "changed" message. Every
                        // ApiError bumps reloadState and clears addedState.
                        val code = e.body?.optString("code")
                        // Reads code from the error body; a missing body or code falls through to
                        // the generic message.
                        errorState.value = if (code == "out_of_stock" || code == "price_moved") Sw.t("That just changed — check the price") else Sw.t("Couldn't add that right now")
                        reloadState.intValue += 1; addedState.value = false
                    } catch (e: CancellationException) {
                        // Rethrown so the Throwable catch below does not swallow the scope's
                        // cancellation.
                        throw e
                    } catch (_: Throwable) {
                        errorState.value = Sw.t("Couldn't add that right now")
                    }
                    // Reached after success and after either handled failure, re-enabling the
                    // button.
                    busyState.value = false
                }
            }

            if (addedState.value) {
                // Shown only after a successful add, and pushes the cart route.
                OutlinePill("Go to your bag") { shop.path.add(ShopRoute.Cart) }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Icon(Ic.shield, null, Modifier.size(18.dp), tint = V29.muted)
                Text(Sw.t("Payment held until you receive your order."), style = V29.text(15, color = V29.muted))
            }
        }

        // The whole card is skipped for an empty description; the link's heightIn keeps its tap
        // target at least 44dp tall.
        if (product.description.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(30.dp)).background(V29.card).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(Sw.t("About this item"), style = V29.text(20, FontWeight.SemiBold, letterSpacing = -0.8f))
                Text(product.description, style = V29.text(16, color = V29.muted).copy(lineHeight = 24.sp))
                Text(Sw.t("Seller description · %s", product.storeName), style = V29.text(13, color = V29.muted))
                Text(
                    Sw.t("More from %s", product.storeName),
                    style = V29.text(15, FontWeight.Medium).copy(textDecoration = TextDecoration.Underline),
                    modifier = Modifier.heightIn(min = 44.dp).press(Sw.t("More from %s", product.storeName)) { shop.path.add(ShopRoute.Store(product.storeHandle)) }.padding(vertical = 12.dp),
                )
            }
        }
    }
}
