/*
 * Opens a USD account, then refreshes the store; any failure lands in error, and busy always
 * clears.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

private suspend fun submitOpenUsd(store: Store, error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        store.api.openUsdAccount()
        store.refresh()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
