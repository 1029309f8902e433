package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import java.util.UUID

/** Validates the account's digits, then stores the result and a fresh submission key. */
internal suspend fun billLookupJob(
    store: Store,
    biller: Biller,
    account: MutableState<String>,
    acct: MutableState<BillAccount?>,
    key: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Only ASCII digits are sent, e.g. "12 34-5" becomes "12345".
    runCatching { store.api.validateBill(biller.id, account.value.filter { it in '0'..'9' }) }
        .onSuccess {
            acct.value = it
            // Each successful lookup gets a fresh key for payBill.
            key.value = UUID.randomUUID().toString()
        }
        .onFailure { error.value = it.message }
    // Cleared whatever the outcome.
    busy.value = false
}
