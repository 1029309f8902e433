package com.velsarel.wallet

import androidx.compose.runtime.MutableState

// Creates a pot from the sheet's fields, then reports the result and clears the busy flag.
internal suspend fun submitNewPot(
    onCreated: (Pot) -> Unit,
    store: Store,
    title: MutableState<String>,
    occasion: MutableState<String>,
    forName: MutableState<String>,
    goal: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        store.api.createPot(
            title.value.trim(),
            occasion.value,
            forName.value.trim(),
            positiveAmount(goal.value)?.toLong(),
        )
    }.onSuccess(onCreated).onFailure { error.value = it.message }
    // Cleared after both outcomes, because runCatching keeps a failure from skipping this line.
    busy.value = false
}
