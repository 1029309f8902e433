/*
 * Sends text to the circle through store.api; on success it appends the returned message unless
 * its seq is already listed and clears the draft, otherwise it sets a translated error.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun sendGroupChatMessage(
    store: Store, circle: Circle, text: String,
    messages: MutableState<List<GroupMessage>>,
    draft: MutableState<String>, error: MutableState<String>, sending: MutableState<Boolean>,
) {
    runCatching { store.api.sendGroupMessage(circle.id, text) }
        .onSuccess { msg ->
            val cur = messages.value
            // Skip messages that are already in the list (matched by sequence number)
            if (cur.none { it.seq == msg.seq }) messages.value = cur + msg
            draft.value = ""
        }
        .onFailure { error.value = Sw.t("Couldn't send. Check your connection and try again.") }
    // Reached on both outcomes, since runCatching captures any thrown exception.
    sending.value = false
}
