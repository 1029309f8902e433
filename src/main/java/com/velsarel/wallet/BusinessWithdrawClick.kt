/*
 * Wraps the withdrawal confirmation as a plain () -> Unit, so it can be passed as a click handler.
 * Invoking it closes the pending dialog, sets busy, clears any old error and then launches the
 * submit in the given scope.
 */
package com.velsarel.wallet

import kotlinx.coroutines.launch

class BusinessWithdrawClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val sent: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val store: Store,
    private val account: BusinessAccount,
    private val value: Long,
    private val options: kotlin.collections.List<kotlin.Pair<String, String>>,
    private val method: androidx.compose.runtime.MutableIntState,
    private val pending: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        return onBusinessWithdrawClick(scope, sent, error, busy, store, account, value, options, method, pending)
    }
}

/** The authorized withdrawal: closes the dialog, marks the sheet busy and sends it. */
private fun onBusinessWithdrawClick(
    scope: kotlinx.coroutines.CoroutineScope,
    sent: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    store: Store,
    account: BusinessAccount,
    value: Long,
    options: List<Pair<String, String>>,
    method: androidx.compose.runtime.MutableIntState,
    pending: androidx.compose.runtime.MutableState<Boolean>,
) {
    pending.value = false
    busy.value = true
    // The old error is cleared before launch, so a message from an earlier try does not stay up
    // while the new request runs.
    error.value = null
    // The coroutine's own scope is passed along, and busy stays true until
    // submitBusinessWithdrawSheet resets it.
    scope.launch { submitBusinessWithdrawSheet(this, store, account, value, options, method, sent, error, busy) }
}
