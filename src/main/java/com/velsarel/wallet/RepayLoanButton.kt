/*
 * Repay button that clears repaying, then passes the loan and parsed amount to authorizeRepay, or
 * sets an error when positiveAmount returns null.
 */
package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RepayLoanButton(loan: Loan, repaying: MutableState<Loan?>, repayAmount: MutableState<String>, error: MutableState<String?>, authorizeRepay: MutableState<Pair<Loan, Double>?>) {
    // The entry closes even when the amount is rejected.
    TextButton({ repaying.value = null; positiveAmount(repayAmount.value)?.let { authorizeRepay.value = loan to it } ?: run { error.value = Sw.t("Enter an amount above zero.") } }) { Text(Sw.t("Repay"), color = k.positive, fontSize = 14.sp) }
}
