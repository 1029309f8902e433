/*
 * Renders a shop's market home screen whose state lives entirely in MutableState holders passed in
 * by the caller. Reading them here makes the screen recompose when they change, and taps on chips,
 * the search box, the sort menu and the stock toggle write straight back into them. On each
 * recomposition it builds a filtered, sorted product list from products, inStock and sort. It then
 * shows the count, any error, a loading or empty message, and a two-column grid. The code never
 * filters by query or category itself; it only shows and updates them. invoke emits several
 * sibling elements, so the caller's layout decides how they stack.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Every constructor value is shared with the caller, so changes made here are visible to the owner
 * and changes made there show up on the next recomposition.
 */
class ShopHomeViewContent(
    private val shop: ShopState,
    private val query: MutableState<String>,
    private val category: MutableState<String?>,
    private val categories: MutableState<List<ShopModel.Category>?>,
    private val products: MutableState<List<ShopModel.Product>?>,
    private val inStock: MutableState<Boolean>,
    private val sort: MutableState<String>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Header card: search field and market notes
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(30.dp))
                .background(V29.card)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp)
                    .clip(CircleShape)
                    .background(V29.field)
                    .border(1.dp, V29.disabled, CircleShape)
                    .padding(start = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.search, null, Modifier.size(20.dp), V29.muted)
                // Each keystroke is written into query.value at once, and weight(1f) gives the
                // field the width left over after the icon.
                InputBox(
                    query.value,
                    { query.value = it },
                    Sw.t("Search Market"),
                    size = 16,
                    height = 52.dp,
                    modifier = Modifier.weight(1f),
                    background = Color.Transparent,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.location, null, Modifier.size(16.dp), V29.muted)
                Text(Sw.t("Local shops across Tanzania"), style = V29.text(15, color = V29.muted))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.info, null, Modifier.size(16.dp), V29.muted)
                Text(Sw.t("Pay from your wallet. Money held until delivery."), style = V29.text(15, color = V29.muted))
            }
        }

        // Category chips; only categories that have products are shown
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // "All" counts as selected exactly when category is null, and tapping it clears the
            // category.
            MarketChip(Ic.grid, Sw.t("All"), category.value == null) {
                category.value = null
            }
            // While categories is null only the "All" chip appears. Unknown ids fall back to the
            // store icon, and farm and food share the leaf icon.
            categories.value?.filter { it.count > 0 }?.forEach { cat ->
                val icon = when (cat.id) {
                    "beauty" -> Ic.beauty
                    "health" -> Ic.health
                    "fashion" -> Ic.bag
                    "baby" -> Ic.baby
                    "farm" -> Ic.leaf
                    "food" -> Ic.leaf
                    else -> Ic.store
                }
                // Tapping an already selected chip writes the same id again, so it does not toggle
                // back to "All".
                MarketChip(icon, cat.label, category.value == cat.id) {
                    category.value = cat.id
                }
            }
        }

        // A null list is treated as empty. With inStock on, a product is kept only if at least one
        // variant is in stock, so a product with no variants is dropped. With inStock off every
        // product is kept.
        var filtered = (products.value ?: emptyList()).filter { product ->
            !inStock.value || product.variants.any { it.inStock }
        }
        // Sort is matched by exact string, and any other value keeps the incoming order. Null lead
        // prices sort first when ascending and last when descending. For example, prices 500, null
        // and 200 give null, 200, 500 for lowest and 500, 200, null for highest.
        if (sort.value == "Lowest price") {
            filtered = filtered.sortedBy { it.lead?.unitPrice }
        } else if (sort.value == "Highest price") {
            filtered = filtered.sortedByDescending { it.lead?.unitPrice }
        }

        // The count describes the filtered list, not the full product list, and uses the singular
        // wording only for exactly one.
        Text(
            if (filtered.size == 1) Sw.t("1 product") else Sw.t("%d products", filtered.size),
            style = V29.text(15, color = V29.muted),
        )

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // sortOpen is remembered locally, is not shared with the caller, and resets if this
            // row leaves the composition.
            var sortOpen by remember { mutableStateOf(false) }
            Box(Modifier.weight(1f)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clip(CircleShape)
                        .background(V29.card)
                        .press(Sw.t("Sort by")) { sortOpen = true }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(Sw.t("Sort by") + "  ", style = V29.text(15))
                    // Shows whatever string sort holds, including a value the menu does not offer.
                    Text(Sw.t(sort.value), Modifier.weight(1f), style = V29.text(15, FontWeight.Medium))
                    Icon(Ic.chevronDown, null, Modifier.size(18.dp), V29.ink)
                }
                DropdownMenu(
                    expanded = sortOpen,
                    onDismissRequest = { sortOpen = false },
                    containerColor = K.surface,
                ) {
                    // Only two options exist, so once one is picked the incoming order cannot be
                    // restored from this menu. Each choice also closes the menu.
                    for (option in listOf("Lowest price", "Highest price")) {
                        DropdownMenuItem(
                            text = { Text(Sw.t(option)) },
                            onClick = {
                                sort.value = option
                                sortOpen = false
                            },
                        )
                    }
                }
            }
            // Toggles the in-stock filter
            Row(
                Modifier
                    .height(50.dp)
                    .clip(CircleShape)
                    .background(if (inStock.value) V29.lime else V29.card)
                    .press(Sw.t("In stock only")) { inStock.value = !inStock.value }
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Ic.filter, null, Modifier.size(18.dp), V29.ink)
                // Both the label and its colour follow inStock, matching the lime background set
                // on the toggle row.
                Text(
                    Sw.t(if (inStock.value) "In stock" else "Filters"),
                    style = V29.text(15, FontWeight.Medium, if (inStock.value) V29.onLime else V29.ink),
                )
            }
        }

        // When an error is set, the empty-list message below is suppressed, but the grid still
        // renders whatever filtered holds.
        error.value?.let { ShopError(it) }
        // A null products list means loading, and the spinner shows even alongside an error. The
        // empty message needs a loaded list that filters down to nothing, such as three products
        // all out of stock while inStock is on.
        if (products.value == null) {
            Loading()
        } else if (filtered.isEmpty() && error.value == null) {
            Text(Sw.t("Nothing for sale here yet."), style = V29.text(15, color = V29.muted))
        }

        // The grid is composed even while loading, in which case it receives an empty list.
        TwoColumns(filtered, shop) {
            // Opening a product pushes its route onto shop.path, so going back pops it off again.
            shop.path.add(ShopRoute.Product(it.id))
        }

        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The footer repeats the header's wallet-hold note under a shield icon.
            Icon(Ic.shield, null, Modifier.size(20.dp), V29.muted)
            Text(Sw.t("Pay from your wallet. Money held until delivery."), style = V29.text(15, color = V29.muted))
        }
    }
}
