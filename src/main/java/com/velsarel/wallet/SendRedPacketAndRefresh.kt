package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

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
        sendRedPacket(
            api,
            circle.id,
            total ?: 0L,
            shares.intValue,
            note.value,
            key
        )
    }.onSuccess {
        // The store is refreshed before onSent runs, so the caller sees updated data.
        store.refresh()
        onSent()
    }.onFailure { e ->
        error.value = e.message
    }
    // Cleared on both outcomes once the send has finished.
    busy.value = false
}
