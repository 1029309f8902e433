/*
 * Sends purpose money to a phone number through the store's API, then records the recipient or the
 * error message in shared state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal class PurposeSendAction(
    private val store: Store,
    private val value: Double,
    private val days: Int,
    private val key: String,
    private val phone: MutableState<String>,
    private val kind: MutableState<PurposeKind>,
    private val note: MutableState<String>,
    private val done: MutableState<String?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        val result = runCatching {
            // Phone, kind and note are read when the call runs, while days and key are fixed at
            // construction; the kind is sent by its key.
            store.api.sendPurpose(
                phone.value,
                value,
                kind.value.key,
                days,
                note.value,
                key,
            )
        }
        result.onSuccess {
            // Fall back to the entered phone when the server names no recipient
            done.value = it ?: phone.value
            // Store data reloads only after a successful send.
            store.refresh()
        }
        result.onFailure { error.value = it.message }
        // Cleared after either outcome.
        busy.value = false
    }
}
