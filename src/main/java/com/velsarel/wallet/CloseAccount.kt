/*
 * Closes the account via the API, then signs out only if that succeeds; failures set error.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun closeAccount(store: Store, onSignOut: () -> Unit, deleteBusy: MutableState<Boolean>, error: MutableState<String?>) {
    deleteBusy.value = true
    try { store.api.closeAccount(); onSignOut() } catch (e: Exception) { error.value = e.message }
    deleteBusy.value = false
}
