/*
 * Suspend action with no arguments that calls soloSheetLoad for its chat and store.
 */
package com.velsarel.wallet

internal class SoloSheetLoadRetryAction(
    private val chat: SoloChat,
    private val store: Store,
) : suspend () -> Unit {
    override suspend fun invoke() {
        soloSheetLoad(chat, store)
    }
}
