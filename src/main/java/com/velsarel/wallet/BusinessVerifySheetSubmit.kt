/*
 * Submits business verification with the TIN as typed and the licence trimmed. On success it bumps
 * store.businessVersion and closes the sheet; on failure it shows the message.
 */
package com.velsarel.wallet

suspend fun submitBusinessVerifySheet(
    scope: kotlinx.coroutines.CoroutineScope,
    store: Store,
    tin: androidx.compose.runtime.MutableState<String>,
    licence: androidx.compose.runtime.MutableState<String>,
    close: () -> Unit,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    kotlin.runCatching {
        store.api.submitBusinessVerification(
            tin.value,
            licence.value.trim()
        )
    }
        .onSuccess {
            store.businessVersion += 1
            close()
        }
        .onFailure { error.value = it.message }
    busy.value = false
}
