/*
 * Shows a withdrawal sheet for a business account, letting the user type an amount or pick a
 * preset chip and choose a network. Every piece of sheet state lives in remembered Compose state
 * holders and is read or written through small helper functions. Tapping the main pill only opens
 * an authorization dialog. Its authorize callback hands the coroutine scope, the account, the
 * amount, the networks and the state holders to BusinessWithdrawClick, whose sent, busy and error
 * states then drive what the sheet shows.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

internal fun readRequestAmount(state: MutableState<String>): String {
    return state.value
}

internal fun readRequestNote(state: MutableState<String>): String {
    return state.value
}

private fun readRequestQuote(state: MutableState<Pair<String, Double>?>): Pair<String, Double>? {
    return state.value
}

private fun readRequestFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeRequestFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readRequestStatus(state: MutableState<String>): String {
    return state.value
}

// ─ Withdraw sheet ─

@Composable
fun BusinessWithdrawSheet(store: Store, b: BusinessAccount, close: () -> Unit) {
    // Each network entry is a pair; only its second component is used here, as the segment label.
    val networks = BusinessRules.networksFor(b.currency)
    val amount = remember { mutableStateOf("") }
    val method = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateOf(false) }
    val authorizing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition, so empty or over-long text yields 0: "" gives 0L, and
    // digits beyond Long range make toLongOrNull return null, which also gives 0L and keeps the
    // pill disabled.
    val value = readWithdrawAmount(amount).toLongOrNull() ?: 0L
    // The dialog stays up only while the authorizing flag is true, and dismissing it clears the
    // flag.
    if (readAuthorizing(authorizing)) {
        val string = Sw.t("Withdraw %s", b.money(value.toDouble()))
        AuthorizeDialog(
            title = string,
            onDismiss = { writeAuthorizing(authorizing, false) },
            onAuthorize = remember(
                scope,
                store,
                b,
                value,
                networks
            ) {
                BusinessWithdrawClick(scope, sent, error, busy, store, b, value, networks, method, authorizing)
            }
        )
    }
    SheetFrame("", "Close" to close, null, false, K.surface) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            val bold = FontWeight.Bold
            T("Withdraw", 20, bold)
            // A null ownerPhone still renders the leading "+".
            T(Sw.t("To your own number, %s. Available %s.", "+" + (b.ownerPhone ?: ""), b.money(b.balance)), 13, color = K.inkFaint)
            if (readSent(sent)) {
                T("Sent. It usually arrives within a minute.", 15, FontWeight.SemiBold)
                PrimaryPill("Done", onClick = close)
            } else {
                val s = readWithdrawAmount(amount)
                // Non-digits are dropped, so typing "1,500" stores "1500".
                val onAmountChange = remember { { it: String -> setWithdrawAmount(amount, it.filter { c -> c.isDigit() }) } }
                AmountField("Amount", s, onAmountChange, b.currency)
                val s2 = readWithdrawAmount(amount)
                val list = listOf(10000L, 50000L, 100000L)
                // Chip values are written as given, without the digit filter.
                val onChip = remember { { it: String -> setWithdrawAmount(amount, it) } }
                AmountChips(s2, list, onChip)
                val list2 = networks.map { (_, first) -> first }
                val index = readMethodIndex(method)
                val onWithdraw = remember { { i: Int -> setMethodIndex(method, i) } }
                Segmented(list2, index, onWithdraw)
                val withdrawError = readWithdrawError(error)
                if (withdrawError != null) {
                    T(withdrawError, 13, color = K.negative)
                }
                val translate = if (readBusy(busy)) Sw.t("Sending\u2026") else Sw.t("Withdraw %s", b.money(value.toDouble()))
                // Enabled only when not busy and the amount is at least 1 and no more than the
                // balance; with a balance of 40000, choosing the 50000 chip disables it.
                val flag = !readBusy(busy) && value >= 1 && value <= b.balance
                // Tapping only raises the authorization dialog; the withdrawal itself starts from
                // onAuthorize.
                val onWithdraw2 = remember { { writeAuthorizing(authorizing, true) } }
                PrimaryPill(translate, flag, onClick = onWithdraw2)
            }
        }
    }
}

private fun readWithdrawAmount(state: MutableState<String>): String {
    return state.value
}

internal fun readMethodIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun setMethodIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * While true, the pill is disabled and reads "Sending…".
 */
internal fun writeBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readWithdrawError(state: MutableState<String?>): String? {
    return state.value
}

private fun readSent(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Setting this to true swaps the form for the sent message and the Done pill.
 */
internal fun writeSent(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readAuthorizing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeAuthorizing(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
