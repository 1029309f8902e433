/*
 * Validates a transfer amount and, once approval is given, launches the transfer on a coroutine
 * scope; it also draws a selectable card row. The screen's inputs, error text, busy flag and
 * reload counter live in MutableState holders that are passed down as parameters, and the small
 * accessors here only read or set those holders. validateTransfer checks the balance first and
 * whole shillings second, then wraps submitTransfer in a callback handed to openApproval.
 * submitTransfer passes the same holders on to doTransferMoney.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun amountText(state: MutableState<String>): String = state.value

fun recipientText(state: MutableState<String>): String = state.value

private fun isConfirming(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the flag directly, so any Compose reader of this state recomposes.
 */
fun setConfirming(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun noteText(state: MutableState<String>): String = state.value

fun errorText(state: MutableState<String>): String = state.value

// Checks the balance (amount plus fee) and whole-shilling amounts before asking for approval.
private fun validateTransfer(
    amount: Double?,
    store: Store,
    openApproval: (() -> Unit) -> Unit,
    errorText: MutableState<String>,
    scope: CoroutineScope,
    changeScreen: (Screen) -> Unit,
    reloadStore: MutableState<Int>,
    recipientText: MutableState<String>,
    noteText: MutableState<String>,
    busyAction: MutableState<Boolean>,
) {
    // A null amount returns without writing any error text.
    if (amount == null) return
    val value = amount
    // The fee is computed on the truncated amount, so 1500.7 is charged the fee for 1500.
    val fee = Pesa.transferFee(value.toLong())
    // If transferFee returned 10 for 1000, due would be 1010, and an available balance of 1005
    // would be rejected.
    val due = value + fee
    if (due > store.available) {
        setTransferMessage(
            errorText,
            Sw.t(
                "Not enough balance. You need %s. Available: %s",
                Pesa.money(due, withCurrency = true),
                Pesa.money(store.available, withCurrency = true),
            )
        )
        return
    }
    // Because this runs after the balance check, a fractional amount that also exceeds the balance
    // gets the balance message. For example, 250.5 fails here while 250.0 passes.
    if (value != floor(value)) {
        setTransferMessage(errorText, "Whole shillings only.")
        return
    }
    // Nothing is sent at this point; the submission runs only if the approval flow invokes the
    // lambda.
    openApproval {
        submitTransfer(
            scope,
            store,
            value,
            changeScreen,
            reloadStore,
            errorText,
            recipientText,
            noteText,
            busyAction,
        )
    }
}

private fun submitTransfer(
    scope: CoroutineScope,
    store: Store,
    amount: Double,
    changeScreen: (Screen) -> Unit,
    reloadStore: MutableState<Int>,
    errorText: MutableState<String>,
    recipientText: MutableState<String>,
    noteText: MutableState<String>,
    busyAction: MutableState<Boolean>,
) {
    // launch returns at once, so the caller does not wait for doTransferMoney to finish.
    scope.launch {
        doTransferMoney(
            store,
            amount,
            changeScreen,
            reloadStore,
            errorText,
            recipientText,
            noteText,
            busyAction,
        )
    }
}

@Composable
private fun ChoiceRow(
    label: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The corner radius in dp is shared by the clip, the background and the border shape.
    val r = 22f
    // Unselected rows still get a 1 dp border, drawn transparent.
    val borderW = if (selected) 1.5f.dp else 1.dp
    val shape = RoundedCornerShape(r.dp)
    val mod = Modifier.fillMaxWidth()
        .clip(shape)
        .background(V29.card)
        .border(
            borderW,
            if (selected) K.ink else Color.Transparent,
            shape,
        )
        .press(label, scale = 0.99f, onClick = onClick)
    Row(
        modifier = mod.padding(12.dp, 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Up to two initials taken from the label's words.
        val initial = label.split(Regex("[^\\p{L}]+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { it.take(1) }
            .uppercase()
        // The split runs on letter-free stretches, so "Jane-Doe 2" gives "JD"; a label with no
        // letters leaves the circle blank.
        Box(
            modifier = Modifier.size(36.dp)
                .clip(CircleShape)
                .background(K.background),
            contentAlignment = Alignment.Center,
        ) {
            T(initial, 13, FontWeight.SemiBold)
        }
        // weight(1f) fills the width left over, which pushes the icon to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            T(label, 13)
            if (subtitle != null) T(subtitle, 12, color = K.inkFaint)
        }
        // With a null contentDescription, this icon adds no description of the selected state for
        // accessibility services.
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            contentDescription = null,
            tint = if (selected) K.ink else K.hairline,
        )
    }
}
