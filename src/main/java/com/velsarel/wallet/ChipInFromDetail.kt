package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import java.util.UUID

// Chips into the pot; on success the form is reset with a fresh key and the store is refreshed.
internal suspend fun chipInFromDetail(
    store: Store,
    value: Long?,
    pot: MutableState<Pot>,
    key: MutableState<String>,
    amount: MutableState<String>,
    thanks: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A null value throws inside runCatching, so it surfaces as an error message rather than
    // escaping.
    runCatching { store.api.chipIn(pot.value.id, value!!, key.value) }.onSuccess {
        pot.value = it
        // A new key means the next chip-in never reuses the one just sent.
        key.value = UUID.randomUUID().toString()
        amount.value = ""
        thanks.value = true
        store.refresh()
    }.onFailure { error.value = it.message }
    busy.value = false
}
