/*
 * Fetches the thread page at cursor. If chat.ifCurrent accepts the captured epoch, the page's
 * messages are merged into the thread and its next cursor is stored.
 */
package com.velsarel.wallet

import kotlinx.coroutines.CoroutineScope

internal class SoloThreadPageLoad(
    private val store: Store,
    private val cursor: String,
    private val chat: SoloChat,
    private val epoch: Int,
) : suspend (CoroutineScope) -> Unit {
    /**
     * A failed fetch is dropped, and .let { } discards the Result so that invoke returns Unit.
     */
    override suspend fun invoke(scope: CoroutineScope) = runCatching { store.api.soloThread(cursor) }.onSuccess { p ->
        chat.ifCurrent(epoch) {
            chat.thread = Solo.merge(chat.thread ?: emptyList(), p.messages)
            chat.next = p.next
        }
    }.let { }
}
