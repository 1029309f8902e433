/*
 * Supports a withdraw form: small accessors read and write Compose state values, a confirm step
 * hands a withdraw action to a caller-supplied callback, and that action runs performWithdraw in a
 * coroutine on the given scope. A null amount stops the flow before the callback is called. A
 * labelled input composable wraps InputBox in a rounded, bordered field.
 */
package com.velsarel.wallet

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors only get or set the state's value; a write makes composables that read that
 * state recompose.
 */
private fun readWithdrawFormString64(state: MutableState<String>): String {
    return state.value
}

private fun readWithdrawFormString67(state: MutableState<String>): String {
    return state.value
}

private fun readWithdrawFormFlag70(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeWithdrawFormFlag71(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readWithdrawFormFlag73(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeWithdrawFormFlag74(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readWithdrawFormString76(state: MutableState<String>): String {
    return state.value
}

/**
 * onConfirm receives the withdraw action instead of running it, so the withdraw starts only when
 * the caller invokes that lambda, for example after the user confirms.
 */
private fun confirmWithdrawAmount(amount: Double?, onConfirm: (() -> Unit) -> Unit, scope: CoroutineScope, store: Store, reference: String, rail: Pesa.Rail, onDone: (Unit) -> Unit, fee: Double, statusState: MutableState<*>, busyState: MutableState<*>)  {
    if (amount != null) {
        val amountValue = amount
        onConfirm {
            launchWithdraw(scope, store, reference, amountValue, rail, onDone, fee, statusState, busyState)
        }
    }
}

/**
 * Returns at once; performWithdraw runs later inside scope and stops if that scope is cancelled.
 */
private fun launchWithdraw(scope: CoroutineScope, store: Store, reference: String, amount: Double, rail: Pesa.Rail, onDone: (Unit) -> Unit, fee: Double, statusState: MutableState<*>, busyState: MutableState<*>)  {
    scope.launch {
        performWithdraw(store, reference, amount, rail, onDone, fee, statusState, busyState)
    }
}

@Composable
fun V29Input(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(Sw.t(label), style = V29.text(16, FontWeight.Medium))
        // The translated label goes to InputBox as well as to the heading above.
        InputBox(value, onChange, placeholder, keyboardType, 18, 18.dp, 58.dp, Sw.t(label), Modifier.border(1.dp, V29.disabled, RoundedCornerShape(18.dp)), V29.card)
    }
}
