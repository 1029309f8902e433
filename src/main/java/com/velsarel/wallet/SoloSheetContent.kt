/*
 * Renders the solo chat sheet body by choosing one of four states from thread and s.error: an
 * error panel with retry, a loading skeleton, a single empty item, or the keyed message list. The
 * when branches are ordered so that a null thread is checked for an error before falling back to
 * the skeleton. Retry and resend work runs on the passed scope, and the shared state is given only
 * to the non-empty message list.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SoloSheetContent(
    private val thread: List<SoloMessage>?,
    private val s: SoloChat,
    private val scope: CoroutineScope,
    private val store: Store,
    private val state: LazyListState,
    private val open: (Sheet?) -> Unit,
) {
    @Composable
    operator fun invoke() {
        when {
            // This is checked before the plain null branch; swapping the two would show the
            // skeleton instead of the error.
            thread == null && s.error != null -> Column(
                Modifier.fillMaxSize().padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SoloError(s.error!!) {
                    // Clearing s.error first means this branch stops matching while retryChat
                    // runs, so recomposition shows the skeleton instead of the old error.
                    s.error = null
                    scope.launch { retryChat(s, store) }
                }
            }
            thread == null -> Column(
                Modifier.fillMaxSize().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) { SoloSkeleton() }
            // A loaded but empty thread does not receive the shared state, so the scroll position
            // belongs only to the message list.
            thread.isEmpty() -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(20.dp)
            ) { item { SoloEmptyItem(scope, s, store) } }
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                state = state,
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) { messageItems(s, thread, scope, store, open) }
        }
    }

    private fun LazyListScope.messageItems(
        chat: SoloChat,
        list: List<SoloMessage>,
        scope: CoroutineScope,
        store: Store,
        open: (Sheet?) -> Unit,
    ) {
        // When chat.next is set, one extra item is placed above the first message of list.
        chat.next?.let { next -> item { SoloNextItem(chat, scope, store, next) } }
        // Keys are message ids, so ids must be unique within the list, because LazyColumn throws
        // on duplicate keys.
        items(list, key = { it.id }) { message ->
            SoloBubble(message, chat, store, open, scope, chat.sendErrors[message.clientId]) {
                resendMessage(message, scope, chat, store)
            }
        }
    }
}
