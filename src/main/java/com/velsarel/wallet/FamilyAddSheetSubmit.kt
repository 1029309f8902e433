/*
 * Calls addFamily with the entered phone and amount, puts the returned text in done and refreshes
 * the store on success, or stores the failure message in error.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun familyAddSheetSubmit(
    store: Store,
    value: Double,
    phone: MutableState<String>,
    done: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        store.api.addFamily(phone.value, value)
    }
        .onSuccess {
            done.value = it
            store.refresh()
        }
        .onFailure { error.value = it.message }
    // Runs after either outcome, so busy is cleared whether the call succeeded or failed.
    busy.value = false
}
