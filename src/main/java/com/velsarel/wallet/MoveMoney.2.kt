/*
 * Renders the receipt shown after a money move, with title and amount, label and value rows, and a
 * Done button that returns control through the caller's callback. Private readers unwrap the state
 * holders for move mode, amount text, receipt and done callback.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each reader returns the holder's current value, so reading one during composition makes that
 * composable recompose when the value changes.
 */
private fun moveModeOf(state: MutableState<MoveMode>): MoveMode = state.value
private fun amountOf(state: MutableState<String>): String = state.value
private fun receiptOf(state: MutableState<MoveReceipt?>): MoveReceipt? = state.value
private fun onDoneOf(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

/** The wallet balance formatted as money. Falls back to an em dash
 *  when the store has no balance yet. */
fun newBalance(store: Store): String =
    store.balance?.let { Pesa.money(it.balance, it.currency, true) } ?: "—"

@Composable
fun MoveReceiptView(receipt: MoveReceipt, onDone: () -> Unit) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionLabel(receipt.title)
            Headline(receipt.amount, 34, maxLines = 1)
        }
        Column(verticalArrangement = Arrangement.Top) {
            // Rows keep the receipt's order. Weight 1 lets the label take the spare width and
            // pushes each value to the right edge, and a hairline follows every row, including the
            // last.
            receipt.rows.forEach { (k, v) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.Top) {
                    T(k, 13, color = K.inkFaint, modifier = Modifier.weight(1f))
                    T(v, 13)
                }
                Hairline()
            }
        }
        AccentButton("Done", onClick = onDone)
    }
}
