/*
 * Builds a Compose sheet for setting up a monthly family allowance, where the user enters a mobile
 * number and an amount and confirms it in a dialog. FamilyAddSheet keeps its input in remembered
 * state holders, and the small helpers below read and write them. Tapping the pill checks the
 * amount against the available balance and raises the authorizing flag, which shows
 * AuthorizeDialog. Confirming runs authorizeLambda, which hands the done, error and busy holders
 * to familyAddSheetSubmit. Once done holds a name, the form gives way to DoneBlock.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each helper in this group only reads or writes the value of the holder it is given and keeps no
 * state of its own.
 */
private fun allowancePlans(state: MutableState<List<FamilyPlan>>): List<FamilyPlan> {
    return state.value
}

private fun allowanceName(state: MutableState<String>): String {
    return state.value
}

private fun allowanceFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAllowanceFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun selectedPlan(state: MutableState<FamilyPlan>): FamilyPlan {
    return state.value
}

internal fun allowanceNote(state: MutableState<String>): String {
    return state.value
}

private fun pendingPlan(state: MutableState<FamilyPlan>): FamilyPlan {
    return state.value
}

/**
 * An int state holder is read through intValue rather than value.
 */
internal fun allowanceCount(state: MutableIntState): Int {
    return state.intValue
}

private fun amountOf(state: MutableState<String>): String = state.value
private fun setAmount(state: MutableState<String>, value: String) { state.value = value }
private fun phoneOf(state: MutableState<String>): String = state.value
private fun setPhone(state: MutableState<String>, value: String) { state.value = value }
private fun doneOf(state: MutableState<String?>): String? = state.value
private fun errorOf(state: MutableState<String?>): String? = state.value
private fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun isAuthorizing(state: MutableState<Boolean>): Boolean = state.value
private fun setAuthorizing(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/** The confirmed give: closes the dialog, marks the sheet busy and sets the allowance up. */
private fun authorizeLambda(
    scope: CoroutineScope, authorizing: MutableState<Boolean>, busy: MutableState<Boolean>, error: MutableState<String?>,
    store: Store, value: Double, phone: MutableState<String>, done: MutableState<String?>,
): () -> Unit = {
    setAuthorizing(authorizing, false)
    busy.value = true
    setError(error, null)
    scope.launch { familyAddSheetSubmit(store, value, phone, done, error, busy) }
}

@Composable
internal fun FamilyAddSheet(store: Store, close: () -> Unit) {
    val phone = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf<String?>(null) }
    // Only onGive sets this to true, and only after the balance check passes.
    val authorizing = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // This is recomputed from the amount text on every recomposition. A null result hides the
    // dialog and leaves the pill disabled.
    val value = positiveAmount(amountOf(amount))
    // The dialog needs both the flag and a parsed amount. If the amount stops parsing while the
    // flag is set, the dialog hides but the flag stays true.
    if (isAuthorizing(authorizing) && value != null) {
        val title = Sw.t("Give %s a month", money(value))
        val onDismiss: () -> Unit = { setAuthorizing(authorizing, false) }
        // The remember is keyed on value, so the confirm action always submits the amount
        // currently shown in the title. A new amount builds a new lambda.
        val onConfirm = remember(coroutineScope, store, value) {
            authorizeLambda(coroutineScope, authorizing, busy, error, store, value, phone, done)
        }
        AuthorizeDialog(title, onDismiss, onAuthorize = onConfirm)
    }
    SheetFrame("Add a family member", action = "Close" to close) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // A non-null done value replaces the whole form with the confirmation block.
            val doneName = doneOf(done)
            if (doneName == null) {
                // The onChange handler keeps only the first 20 characters, so pasting 25
                // characters stores the first 20.
                InputBox(
                    phoneOf(phone),
                    { setPhone(phone, it.take(20)) },
                    Sw.t("Family member's mobile number"),
                    KeyboardType.Phone,
                    16,
                    12.dp
                )
                AmountField("Every month", amountOf(amount), { setAmount(amount, it) })
                // The chips get the same setter as the field above, so both write to the single
                // amount holder.
                AmountChips(amountOf(amount), listOf(20000L, 50000L, 100000L, 200000L), { setAmount(amount, it) })
                T(
                    "They can spend it at any verified Paylane business, not withdraw it or send it on. You can change or stop it any time.",
                    13,
                    color = K.secondary
                )
                val errorText = errorOf(error)
                if (errorText != null) {
                    T(errorText, 14, FontWeight.SemiBold, K.negative)
                }
                // Busy takes priority over the amount, and without a parsed amount the label falls
                // back to plain "Give".
                var label: String?
                if (isBusy(busy)) {
                    label = Sw.t("Setting up\u2026")
                } else if (value != null) {
                    // The formatted money is wrapped in an array so it can be spread into the
                    // vararg of Sw.t.
                    val args = arrayOfNulls<Any>(1)
                    args[0] = money(value)
                    label = Sw.t("Give %s a month", *args.requireNoNulls())
                    if (label == null) {
                        label = Sw.t("Give")
                    }
                } else {
                    label = Sw.t("Give")
                }
                // Needs a valid amount, at least nine digits in the number and no setup in progress
                var enabled = false
                if (value != null) {
                    val number: CharSequence = phoneOf(phone)
                    // Only digits count, so spaces, dashes and a plus sign are ignored. For
                    // example, "12 34-56 789" has nine digits and passes.
                    var digitCount = 0
                    for (index in 0 until number.length) {
                        if (Character.isDigit(number[index])) {
                            digitCount++
                        }
                    }
                    // The pill is also disabled while busy, so a second tap cannot start another
                    // setup.
                    if (digitCount >= 9 && !isBusy(busy)) {
                        enabled = true
                    }
                }
                // The remember is keyed on value and store so the check uses the current amount.
                // The !! relies on the pill being enabled only when value is non-null.
                val onGive = remember(value, store) {
                    {
                        value!!
                        // The first month must fit in the balance. For example, 50000 against an
                        // available 30000 sets the error and no dialog opens.
                        if (value > store.available) {
                            setError(
                                error,
                                Sw.t(
                                    "Not enough balance for the first month. Available: %s",
                                    money(store.available)
                                )
                            )
                        } else {
                            // Raising the flag makes the next recomposition show AuthorizeDialog.
                            // The submission itself waits for its confirm.
                            setAuthorizing(authorizing, true)
                        }
                    }
                }
                PrimaryPill(label, enabled, onClick = onGive)
            } else {
                // The block's action is the sheet's own close callback.
                DoneBlock(
                    Icons.Outlined.Home,
                    Palette.orange,
                    Sw.t("%s gets their allowance", doneName),
                    Sw.t("This month's money is set aside now. Each month, what isn't spent comes back to you and the next month is set aside."),
                    close
                )
            }
        }
    }
}
