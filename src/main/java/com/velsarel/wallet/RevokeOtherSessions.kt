/*
 * Revokes other sessions via the API and passes the returned token to onNewToken.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun revokeOtherSessions(
    store: Store,
    onNewToken: (String) -> Unit,
    othersBusy: MutableState<Boolean>,
    othersDone: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    othersBusy.value = true
    // othersDone is set only after onNewToken returns without throwing.
    try { val t = store.api.revokeOtherSessions(); onNewToken(t); othersDone.value = true } catch (e: Exception) { error.value = e.message }
    othersBusy.value = false
}
