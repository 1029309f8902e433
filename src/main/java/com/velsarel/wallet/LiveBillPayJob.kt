package com.velsarel.wallet

import androidx.compose.runtime.MutableState

/** Pays the bill with the submission key, stores the receipt and refreshes the store; a failure's message goes to [error]. */
internal suspend fun billPayJob(
    store: Store,
    biller: Biller,
    account: BillAccount,
    value: Long,
    key: MutableState<String?>,
    receipt: MutableState<BillReceipt?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The key comes from the last successful lookup, so retrying this payment reuses it until
    // another lookup replaces it.
    runCatching { store.api.payBill(biller.id, account.account, value, key.value!!) }
        .onSuccess {
            receipt.value = it
            // Refresh runs only after a successful payment.
            store.refresh()
        }
        .onFailure { error.value = it.message }
    // Cleared after success or failure alike, so the sheet is usable again.
    busy.value = false
}
