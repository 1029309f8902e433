/*
 * Creates a circle through the store's API with the trimmed name, amount and chosen frequency,
 * then passes it to onCreated or records the error, and finally clears busy.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun submitNewCircle(
    onCreated: (Circle) -> Unit,
    store: Store,
    value: Double,
    name: MutableState<String>,
    freq: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        val api = store.api
        val cleanName = name.value.trim()
        // Index 0, 1 or 2 selects weekly, biweekly or monthly.
        val frequencyValue = listOf("weekly", "biweekly", "monthly")[freq.intValue]
        api.createCircle(cleanName, value, frequencyValue)
    }.onSuccess { created ->
        onCreated(created)
    }.onFailure { e ->
        error.value = e.message
    }
    busy.value = false
}
