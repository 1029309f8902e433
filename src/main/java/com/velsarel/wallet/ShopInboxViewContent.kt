/*
 * Renders a shop inbox from shared state. An error banner shows whenever error holds text. While
 * items is null, a loading indicator shows. Otherwise there is one card per message, whose button
 * launches inboxItemAction in scope with the shop, the item, reload and error.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One card per shop message, with that shop's stop/allow control.
internal class ShopInboxViewContent(
    private val error: MutableState<String?>,
    private val items: MutableState<List<ShopModel.InboxItem>?>,
    private val scope: CoroutineScope,
    private val shop: ShopState,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        error.value?.let { ShopError(it) }
        val list = items.value
        when {
            list == null -> Loading()
            // Requiring no error means an empty list with a failure shows only the banner, not the
            // "no messages" note.
            list.isEmpty() && error.value == null ->
                T("No messages from shops.", 15, color = k.secondary, modifier = Modifier.padding(top = 20.dp))
        }
        // A null list skips this loop, and cards still render below an error banner when a list
        // exists.
        list?.forEach { item ->
            Column(
                modifier = Modifier.fillMaxWidth().kitCard(14.dp).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    T(item.storeName, 15, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    T(ShopModel.date(item.at), 12, color = k.secondary)
                }
                T(item.body, 15)
                // The label flips on item.stopped: a stopped shop offers "Allow", any other offers
                // "Stop". The same text is the press label and the visible text.
                val label = if (item.stopped) Sw.t("Allow messages from %s", item.storeName)
                else Sw.t("Stop messages from %s", item.storeName)
                // The 44dp minimum height keeps the tap target tall even though the label text is
                // small.
                Box(
                    modifier = Modifier.heightIn(min = 44.dp).press(label) { scope.launch { inboxItemAction(shop, item, reload, error) } },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The "Stop" action uses k.negative and the "Allow" action uses k.text.
                    T(label, 13, FontWeight.SemiBold, color = if (item.stopped) k.text else k.negative)
                }
            }
        }
    }
}
