package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler that forwards the captured bill sheet state to [billPayClick]. */
class LiveBillPayAction(
    val scope: CoroutineScope,
    val key: MutableState<String?>,
    val receipt: MutableState<BillReceipt?>,
    val error: MutableState<String?>,
    val store: Store,
    val biller: Biller,
    val account: BillAccount,
    val value: Long?,
    val busy: MutableState<Boolean>,
    val extra: MutableState<String>,
) : () -> Any? {
    /**
     * Each click passes the captured state holders themselves, so billPayClick reads and writes
     * their current values rather than copies made at construction.
     */
    override fun invoke(): Any? =
        billPayClick(scope, key, receipt, error, store, biller, account, value, busy, extra)
}

/** Pays the bill: busy at once, the old error cleared, then [billPayJob] in [scope]. */
internal fun billPayClick(
    scope: CoroutineScope,
    key: MutableState<String?>,
    receipt: MutableState<BillReceipt?>,
    error: MutableState<String?>,
    store: Store,
    biller: Biller,
    account: BillAccount,
    value: Long?,
    busy: MutableState<Boolean>,
    extra: MutableState<String>,
): Any? {
    if (value == null) return null
    busy.value = true
    error.value = null
    return scope.launch { billPayJob(store, biller, account, value, key, receipt, error, busy) }
}
