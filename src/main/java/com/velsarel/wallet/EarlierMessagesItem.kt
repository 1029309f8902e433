/*
 * Renders a full-width, centred "Earlier messages" row for a lazy list. Pressing it launches a
 * SoloThreadPageLoad in the given scope, passing the stored cursor and the chat's epoch at that
 * moment, so the next page of thread messages is fetched and merged into the chat.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EarlierMessagesItem(
    private val chat: SoloChat,
    private val scope: CoroutineScope,
    private val store: Store,
    private val cursor: String,
) {
    @Composable
    fun Content(item: LazyItemScope) = Text(
        Sw.t("Earlier messages"),
        Modifier.fillMaxWidth().heightIn(min = 44.dp).press(
            Sw.t("Earlier messages"),
            onClick = {
                val epoch = chat.epoch
                scope.launch(block = SoloThreadPageLoad(store, cursor, chat, epoch))
            },
        ).padding(vertical = 12.dp),
        style = V29.text(
            14,
            FontWeight.Medium,
            V29.muted,
        ),
        textAlign = TextAlign.Center,
    )
}
