/*
 * Wraps the arguments of confirmLoanAmount in a no-argument function object, so a loan
 * confirmation can serve as a click callback and run later with the captured values.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoanAmountConfirmAction(
    private val loan: Loan,
    private val amount: Double,
    private val state: MutableState<String?>,
    private val scope: CoroutineScope,
    private val store: Store,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmLoanAmount(loan, amount, state, scope, store, reload, error)
    }
}
