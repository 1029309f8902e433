package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FriendLoanActionsContent(
    private val loan: Loan,
    private val scope: CoroutineScope,
    private val store: Store,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
    private val repayAmount: MutableState<String>,
    private val repaying: MutableState<Loan?>,
    private val forgiving: MutableState<Loan?>,
) {
    @Composable
    fun Content() {
        val actions = LoanRules.actions(loan.status, loan.lent)
        if (actions == listOf("decline", "accept")) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinePill("Decline", Modifier.weight(1f), onClick = {
                    friendLoansSheetAct(scope, store, reload, error, loan, "refuse")
                })
                PrimaryPill("Accept", modifier = Modifier.weight(1f)) {
                    friendLoansSheetAct(scope, store, reload, error, loan, "accept")
                }
            }
        }
        if ("withdraw" in actions) OutlinePill("Withdraw offer", onClick = {
            friendLoansSheetAct(scope, store, reload, error, loan, "cancel")
        })
        if ("repay" in actions) OutlinePill("Pay back now", onClick = {
            repayAmount.value = ""; repaying.value = loan
        })
        if ("forgive" in actions) OutlinePill("Forgive", onClick = { forgiving.value = loan })
    }
}

/** Runs a loan action (the server's names, as FriendLoansSheet sends them), then reloads or shows the failure. */
private fun friendLoansSheetAct(scope: CoroutineScope, store: Store, reload: MutableIntState, error: MutableState<String?>, loan: Loan, action: String) {
    scope.launch {
        runCatching { store.api.loanAction(loan.id, action) }
            .onSuccess { error.value = null; reload.intValue++ }
            .onFailure { error.value = it.message }
    }
}
