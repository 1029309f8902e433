/*
 * authorizeAction returns a confirm callback that hides the prompt, sets busy, clears the error
 * and launches a send in the given scope. The send calls the API, refreshes the store and then
 * runs onSent, or keeps the failure message. The launched block copies results back through fresh
 * state holders into the caller's error and busy callbacks.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun sendRedPacketAndRefresh(
    store: Store,
    circle: Circle,
    total: Long?,
    key: String,
    shares: MutableIntState,
    note: MutableState<String>,
    onSent: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        val api = store.api
        // A null total is sent as 0.
        api.sendRedPacket(
            circle.id,
            total ?: 0L,
            shares.intValue,
            note.value,
            key
        )
    }.onSuccess {
        store.refresh()
        onSent()
    }.onFailure { e ->
        error.value = e.message
    }
    // Busy is cleared after both success and failure.
    busy.value = false
}

/** The red packet sheet's confirm: closes the dialog, shows busy and sends the packet once. */
internal fun authorizeAction(
    scope: CoroutineScope, asking: (Boolean) -> Unit, busy: (Boolean) -> Unit, error: (String?) -> Unit,
    store: Store, circle: Circle, total: Long?, key: String, shares: () -> Int, note: String, onSent: () -> Unit,
): () -> Unit = {
    asking(false); busy(true); error(null)
    val failed = mutableStateOf<String?>(null)
    val sending = mutableStateOf(true)
    scope.launch {
        sendRedPacketAndRefresh(store, circle, total, key, mutableIntStateOf(shares()), mutableStateOf(note), onSent, failed, sending)
        error(failed.value); busy(sending.value)
    }
}
