package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal class OfferLoanAction(
    private val store: Store,
    private val value: Double,
    private val share: Int,
    private val key: String,
    private val phone: MutableState<String>,
    private val note: MutableState<String>,
    private val done: MutableState<String?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching {
            store.api.offerLoan(phone.value, value, share, note.value, key)
        }.onSuccess {
            done.value = it ?: phone.value
            store.refresh()
        }.onFailure { error.value = it.message }
        busy.value = false
    }
}
