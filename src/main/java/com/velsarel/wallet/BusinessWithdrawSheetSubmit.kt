/*
 * Sends a withdrawal using the option picked by method. On success it sets sent and bumps
 * store.businessVersion; otherwise it shows the failure message. Busy is cleared either way.
 */
package com.velsarel.wallet

suspend fun submitBusinessWithdrawSheet(
    scope: kotlinx.coroutines.CoroutineScope,
    store: Store,
    account: BusinessAccount,
    value: Long,
    options: List<Pair<String, String>>,
    method: androidx.compose.runtime.MutableIntState,
    sent: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    // method.intValue indexes options, and only the first string of the chosen pair goes to the
    // API.
    kotlin.runCatching { store.api.businessWithdraw(account, value, options[method.intValue].first) }
        .onSuccess {
            sent.value = true
            store.businessVersion += 1
        }
        .onFailure { error.value = it.message }
    busy.value = false
}
