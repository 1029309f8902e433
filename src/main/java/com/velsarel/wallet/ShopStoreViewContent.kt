/*
 * Renders a shop's storefront screen in Jetpack Compose from state held by the caller. It shows an
 * error banner, a loading placeholder until a store arrives, the store header and service line, an
 * optional WhatsApp button, collection chips and a two-column product grid. Tapping a chip writes
 * a collection id into collectionState, and tapping a product pushes a product route onto
 * shop.path. The products listed are the ones passed in as shown; this class does not filter them.
 */
package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ShopStoreViewContent(
    private val ctx: Context,
    private val shown: List<ShopModel.Product>,
    private val shop: ShopState,
    private val errorState: MutableState<String?>,
    private val storeState: MutableState<ShopModel.Store?>,
    private val collectionState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke() {
            val error = errorState.value
            if (error != null) {
                ShopError(error)
            }
            val store = storeState.value
            // With no store yet, the loader appears only when there is no error, and the early
            // return keeps the rest of the screen out. An error together with a loaded store shows
            // both the banner and the content.
            if (store == null) {
                if (errorState.value == null) Loading()
                return
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                ShopLogo(store.logo, name = store.name, size = 64)
                Column(verticalArrangement = Arrangement.Top) {
                    T(store.name, size = 20, weight = FontWeight.Bold)
                    T(store.town, size = 14, weight = FontWeight.SemiBold, color = K.secondary)
                }
            }
            if (store.description.isNotEmpty()) T(store.description, size = 15)
            // Nulls are dropped before joining, so pickup with a fee of 0.0 gives "Pickup at the
            // shop · Free delivery". A null fee leaves delivery out, and if neither part applies
            // the line is an empty string.
            val service = listOfNotNull(
                if (store.pickup) Sw.t("Pickup at the shop") else null,
                store.deliveryFee?.let { if (it == 0.0) Sw.t("Free delivery") else Sw.t("Delivery %s", ShopModel.money(it)) },
            ).joinToString(" · ")
            T(service, size = 13, color = K.secondary)
            // Only digits are kept for the wa.me path, so "+44 7700" becomes "447700". The button
            // is hidden when the flag is off or no digits remain.
            val whatsapp = store.whatsappNumber?.filter { it.isDigit() }
            if (store.whatsapp && !whatsapp.isNullOrEmpty()) {
                OutlinePill("Message on WhatsApp", onClick = { openWhatsapp(whatsapp, store) })
            }

            if (store.collections.isNotEmpty()) {
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // "All" is selected while collectionState is null, and tapping it clears the
                    // collection selection.
                    ShopChip(
                        Sw.t("All"),
                        collectionState.value == null,
                        onClick = { collectionState.value = null },
                    )
                    store.collections.forEach { collection ->
                        ShopChip(
                            collection.title,
                            collectionState.value == collection.id,
                            onClick = { collectionState.value = collection.id },
                        )
                    }
                }
            }
            TwoColumns(shown, shop) { product -> shop.path.add(ShopRoute.Product(product.id)) }
            if (shown.isEmpty()) T("Nothing for sale here yet.", size = 15, color = K.secondary)
    }

    private fun openWhatsapp(number: String, store: ShopModel.Store) {
        val text = store.whatsappMessage ?: ""
        // The message is URL-encoded into the text query, and a null message sends an empty text.
        val uri = Uri.parse("https://wa.me/$number?text=${Uri.encode(text)}")
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
