/*
 * Sends a message's text again through soloSheetSend, reusing its clientId.
 */
package com.velsarel.wallet

import kotlinx.coroutines.CoroutineScope

internal class ResendMessageAction(
    private val m: SoloMessage,
    private val scope: CoroutineScope,
    private val chat: SoloChat,
    private val store: Store,
) : () -> Unit {
    override fun invoke() {
        val clientId = m.clientId
        // A message without a clientId is skipped, so the action does nothing for it.
        if (clientId != null) {
            soloSheetSend(scope, chat, store, m.text, clientId)
        }
    }
}
