/*
 * Adds amount, optional note and reference summary rows to a column, reading the shared note and
 * QR states during composition.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PaidSheetAmountSummary(
    private val money: String,
    private val note: MutableState<String>,
    private val qr: MutableState<QrCollection?>,
) {
    @Composable
    fun ColumnScope.Content() {
        SummaryRow("Amount", money)
        if (note.value.isNotEmpty()) SummaryRow("For", note.value)
        // Shows a dash until a QR collection has been set.
        SummaryRow("Reference", qr.value?.accountRef ?: "—")
    }
}
