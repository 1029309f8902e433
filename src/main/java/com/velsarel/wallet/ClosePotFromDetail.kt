package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Closes the pot, paying out to the entered phone when payToOther is 1;
// on success the store is refreshed.
internal suspend fun closePotFromDetail(
    store: Store,
    pot: MutableState<Pot>,
    payToOther: MutableIntState,
    phone: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Any value other than 1 sends a null destination.
        val destination = if (payToOther.intValue == 1) phone.value else null
        store.api.closePot(pot.value.id, destination)
    }.onSuccess {
        pot.value = it
        store.refresh()
    }.onFailure { error.value = it.message }
    // Cleared after both outcomes, because runCatching keeps a failure from skipping this line.
    busy.value = false
}
