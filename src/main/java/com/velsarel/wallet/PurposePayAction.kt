/*
 * Pays a shop from a purpose gift through the store's API, putting the result or the failure
 * message into shared state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal class PurposePayAction(
    private val store: Store,
    private val gift: PurposeGift,
    private val value: Double,
    private val code: MutableState<String>,
    private val key: MutableState<String>,
    private val paid: MutableState<PurposePaid?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        val result = runCatching {
            // Only the code is trimmed; the key is passed as entered.
            store.api.payPurpose(gift.id, code.value.trim(), value, key.value)
        }
        result.onSuccess {
            paid.value = it
        }
        result.onFailure { error.value = it.message }
        // Busy is cleared after either outcome.
        busy.value = false
    }
}
