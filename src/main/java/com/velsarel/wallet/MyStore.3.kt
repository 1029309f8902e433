/*
 * Shows a card for one business account's store: a coroutine loads the store's state and the
 * composable draws one of five layouts from it. The effect writes a StoreLoad value into
 * remembered state, and the when block reads it on each recomposition. The effect restarts when
 * the account id, the retry counter or store.businessVersion changes. On a restart the state is
 * not reset to Loading, so the previous result stays visible until the new one is written.
 */
package com.velsarel.wallet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope

@Composable
fun MyStoreCard(store: Store, b: BusinessAccount, open: (Sheet) -> Unit) {
    val context = LocalContext.current
    // Starts at Loading so the spinner shows until the first load finishes; after that it only
    // changes when a load completes.
    val state = remember { mutableStateOf<StoreLoad>(StoreLoad.Loading) }
    var retry by remember { mutableIntStateOf(0) }
    // retry is a key, so "Try again" runs the load once more
    LaunchedEffect(b.id, retry, store.businessVersion) {
        state.value = try {
            // The API returns whether the store is enabled and the shop, which may be null.
            // Because of the when order, a disabled store shows Off even if a shop exists.
            val (enabled, myshop) = store.api.myShop(b)
            when {
                !enabled -> StoreLoad.Off
                myshop == null -> StoreLoad.None
                else -> {
                    // coroutineScope waits for any child coroutines started inside, and a failing
                    // child surfaces here as an exception caught below.
                    coroutineScope { loadMyStoreCard(myshop, store, b) }
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a restarted or abandoned effect stops, instead of
            // being shown as a failure.
            if (e is CancellationException) throw e
            // A null message becomes an empty string, so the failed card then shows no error text.
            StoreLoad.Failed(e.message.orEmpty())
        }
    }
    when (val s = state.value) {
        // Off renders nothing, so the card takes no space in the layout.
        StoreLoad.Off -> { /* store is switched off: nothing is shown */ }
        StoreLoad.Loading -> Box(
            Modifier.fillMaxWidth().kitCard().padding(18.dp),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator(Modifier.size(24.dp), color = k.ink) }
        is StoreLoad.Failed -> Column(
            Modifier.fillMaxWidth().kitCard().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            T("My store", 15, FontWeight.SemiBold)
            T(s.e, 13, color = k.negative)
            // Incrementing retry changes an effect key, which relaunches the load while this
            // failed card stays on screen.
            OutlinePill("Try again") { retry++ }
        }
        StoreLoad.None -> {
            Column(
                Modifier.fillMaxWidth().kitCard().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                T("My store", 15, FontWeight.SemiBold)
                Headline("You haven't opened a store yet", 20)
                T("Sell products from your Walletly Business account. Buyers pay from their wallet; the money is held until they have their order.", 13, color = k.inkFaint)
                T("Open it on the web first. Then you can import the products from your website here.", 13, color = k.inkFaint)
                OutlinePill("Open a store on business.walletly.example") {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://business.walletly.example/business"))
                    )
                }
            }
        }
        is StoreLoad.Ready -> {
            // With products = 1 and toHandle = 3, the singular product pattern and the plural
            // order pattern are chosen, and the two parts are joined with " · ". With toHandle
            // null or 0, listOfNotNull leaves only the product part.
            val counts = listOfNotNull(
                Sw.t(if (s.products == 1) "%d product" else "%d products", s.products),
                s.toHandle?.takeIf { it > 0 }?.let {
                    Sw.t(if (it == 1) "%d order to handle" else "%d orders to handle", it)
                }
            ).joinToString(" · ")
            Column(
                Modifier.fillMaxWidth().kitCard().press(Sw.t("My store"), scale = 0.98f) { open(Sheet.MyStore(b)) }.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    T("My store", 15, FontWeight.SemiBold)
                    StatusBadge(s.s.status)
                    // The weighted empty Box takes the leftover width, pushing the chevron to the
                    // row's end.
                    Box(Modifier.weight(1f))
                    Icon(Icons.Filled.ChevronRight, null, Modifier.size(20.dp), tint = k.inkFaint)
                }
                Headline(s.s.name, 22, maxLines = 2)
                T(counts, 13, FontWeight.Medium)
                // The 30-day line appears only when month is not null.
                s.month?.let {
                    T(Sw.t("Last 30 days: %s", Pesa.money(it, s.s.currency)), 13, color = k.inkFaint)
                }
            }
        }
    }
}
