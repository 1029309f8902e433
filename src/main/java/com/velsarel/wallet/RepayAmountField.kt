/*
 * Shows how much is still owed on a loan, with an amount input whose text goes straight into the
 * caller's repayAmount state.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun RepayAmountField(loan: Loan, repayAmount: MutableState<String>) {
    // Dots and commas both pass the filter, even several of them, so the text is only parsed
    // later, by positiveAmount in RepayLoanButton.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        T(Sw.t("You owe %s.", money(loan.left, loan.currency)), 14)
        // Keep only digits and decimal separators
        InputBox(repayAmount.value, { repayAmount.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' } }, Sw.t("Amount"), KeyboardType.Decimal, 16, background = k.background)
    }
}
