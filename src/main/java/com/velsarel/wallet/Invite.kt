/*
 * Runs two network actions against the store's api, setting a busy flag around each and reporting
 * failures through Compose state; cash-out refreshes the store before calling onDone.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

private suspend fun cashOutSheet(
    store: Store,
    value: Long?,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true; error.value = null
    try {
        // A null value is sent as 0.
        cashOutVault(store.api, value ?: 0L)
        store.refresh()
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}

private suspend fun claimBox(
    store: Store,
    onClaimed: () -> Unit,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    msg: MutableState<Pair<Boolean, String>?>,
) {
    busy.value = true
    try {
        val inviter = claimReferral(store.api, code.value)
        // The Boolean true marks success; failures below store false.
        msg.value = Pair(true, "Done. You joined with $inviter's code.")
        onClaimed()
    } catch (e: Exception) {
        // A null message becomes an empty string.
        msg.value = Pair(false, e.message ?: "")
    }
    busy.value = false
}
