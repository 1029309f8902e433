/*
 * Opens a business with the trimmed name, hands the new account to onOpened or shows the failure
 * message, then clears busy.
 */
package com.velsarel.wallet

suspend fun submitOpenBusinessCard(
    scope: kotlinx.coroutines.CoroutineScope,
    onOpened: (BusinessAccount) -> Unit,
    store: Store,
    name: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    kotlin.runCatching { store.api.openBusiness(name.value.trim()) }
        .onSuccess { onOpened(it) }
        .onFailure { error.value = it.message }
    busy.value = false
}
