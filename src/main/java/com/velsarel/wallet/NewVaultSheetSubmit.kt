/*
 * Creates a vault from the trimmed name, raw symbol and goal; on success it bumps the store's
 * vault version and closes, otherwise it stores the error message.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun newVaultSheetSubmit(
    store: Store,
    goalValue: Long,
    name: MutableState<String>,
    symbol: MutableState<String>,
    close: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
  runCatching { store.api.createVault(name.value.trim(), symbol.value, goalValue) }
      .onSuccess {
        store.vaultsVersion = store.vaultsVersion + 1
        close()
      }
      .onFailure { error.value = it.message }
  // This runs after a failure and after a successful close, so busy is cleared either way.
  busy.value = false
}
