/*
 * Asks the API for a payment link for the account from the amount and note fields, and stores
 * either the returned pair or the failure message before clearing busy.
 */
package com.velsarel.wallet

suspend fun submitBusinessRequestSheet(
    scope: kotlinx.coroutines.CoroutineScope,
    store: Store,
    account: BusinessAccount,
    amount: androidx.compose.runtime.MutableState<String>,
    note: androidx.compose.runtime.MutableState<String>,
    link: androidx.compose.runtime.MutableState<Pair<String, Double>?>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    // A non-numeric amount such as "12.5" makes toLong throw inside runCatching, so it is shown as
    // an error.
    kotlin.runCatching {
        store.api.businessLink(
            account,
            amount.value.toLong(),
            note.value
        )
    }
        .onSuccess { link.value = it }
        .onFailure { error.value = it.message }
    busy.value = false
}
