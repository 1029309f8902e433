/*
 * Runs soloSheetLoad for the chat, as a block shaped to be passed to launch.
 */
package com.velsarel.wallet

import kotlinx.coroutines.CoroutineScope

internal class SoloSheetLoadMoreAction(
    private val chat: SoloChat,
    private val store: Store,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        soloSheetLoad(chat, store)
    }
}
