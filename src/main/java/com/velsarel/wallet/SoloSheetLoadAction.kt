/*
 * Suspend action with no arguments that runs soloSheetLoad for the chat.
 */
package com.velsarel.wallet

internal class SoloSheetLoadAction(
    private val chat: SoloChat,
    private val store: Store,
) : suspend () -> Unit {
    override suspend fun invoke() {
        soloSheetLoad(chat, store)
    }
}
