/*
 * Adds reference, optional note and new balance rows to a column, reading the shared QR and note
 * states and the store's balance.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PaidSheetBalanceSummary(
    private val store: Store,
    private val qr: MutableState<QrCollection?>,
    private val note: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        SummaryRow("Reference", qr.value?.accountRef ?: "—")
        if (note.value.isNotEmpty()) SummaryRow("For", note.value)
        // With no balance loaded yet the row shows a dash; otherwise Pesa formats the amount with
        // its currency.
        SummaryRow("New balance", store.balance?.let { Pesa.money(it.balance, it.currency, true) } ?: "—")
    }
}
