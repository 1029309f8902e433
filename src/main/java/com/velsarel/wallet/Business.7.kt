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

// ─ Request sheet (amount, note, pay-link copy, WhatsApp/SMS share) ─

@Composable
fun BusinessRequestSheet(account: BusinessAccount, close: () -> Unit) {
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val toast = remember { mutableStateOf<Pair<String, Double>?>(null) }
    val linkMade = remember { mutableStateOf(false) }
    val linkError = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Sw.t("Get paid")
    // The field only accepts digits, so this falls back to 0 only when the text is empty or too
    // long for a Long. Zero hides the link and share actions below.
    val value = readRequestAmount(amount).toLongOrNull() ?: 0L
    val shown = if (value > 0L) account.money(value) else account.money(0L)
    // The on-screen summary goes through Sw.t. The share text in instant is built without it, as
    // "amount: note".
    val summary = if (readRequestNote(note).isBlank()) shown else Sw.t("%s for %s", shown, readRequestNote(note))
    val instant = if (readRequestNote(note).isBlank()) shown else "$shown: ${readRequestNote(note)}"
    SheetFrame("", "Close" to close, null, false, K.surface) {
        Column(
            modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            val bold = FontWeight.Bold
            T("Request money", 20, bold)
            if (account.ownerPhone != null) {
                T("Pay lands on +${account.ownerPhone} (your business number)", 13, color = K.inkFaint)
            }
            val s = readRequestAmount(amount)
            // Remembered without keys because it only captures the state holder, which stays the
            // same object across recompositions. Dropping non-digits keeps signs and separators
            // away from toLongOrNull.
            val onAmountChange = remember { { it: String -> setRequestAmount(amount, it.filter { c -> c.isDigit() }) } }
            AmountField("Amount", s, onAmountChange, account.currency)
            val s1 = readRequestAmount(amount)
            val list = listOf(500L, 2000L, 5000L)
            // Chip text comes from the Long list below, so it is already digits only and skips the
            // filter.
            val onChip = remember { { it: String -> setRequestAmount(amount, it) } }
            AmountChips(s1, list, onChip)
            val s2 = readRequestNote(note)
            val onNoteChange = remember { { it: String -> setRequestNote(note, it) } }
            InputField("Note (optional)", s2, onNoteChange, false, KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done), null, false, 1, 0, null, null)
            Text(summary, color = K.ink, style = type().bodyEmph)
            // The pay link and share actions appear only for a positive amount. This is why value
            // > 0L below is always true.
            if (value <= 0L) {
                Text("Enter an amount to request.", color = K.inkFaint, style = type().label)
            } else {
                // A status line shows only once a link has been requested and while a message is
                // set. Success clears it to "", which hides the line again.
                if (readRequestFlag(linkMade) && readRequestStatus(linkError) != "") {
                    T(readRequestStatus(linkError), 13, color = K.inkFaint)
                }
                PrimaryPill("Copy pay link", value > 0L, onClick = {
                    // Both writes happen before the coroutine starts, so "Preparing the link..."
                    // appears at once while makePayLink is still pending.
                    writeRequestFlag(linkMade, true)
                    writeRequestStatus(linkError, "Preparing the link...")
                    scope.launch {
                        // value is the amount captured when this click lambda was built. The note
                        // is read from state when the coroutine runs.
                        val payLink = account.makePayLink(value, readRequestNote(note))
                        if (payLink.isOk) {
                            copy(value, readRequestNote(note), payLink.value)
                            writeRequestStatus(linkError, "")
                        } else {
                            writeRequestStatus(linkError, payLink.message)
                        }
                    }
                })
                T(Sw.t("Share on"), 12, bold, K.inkFaint, align = androidx.compose.ui.text.style.TextAlign.Center)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PrimaryPill("WhatsApp", true, Modifier.weight(1f), onClick = { shareRequest("WhatsApp", instant, value) })
                    PrimaryPill("SMS", true, Modifier.weight(1f), onClick = { shareRequest("SMS", instant, value) })
                }
                Text("The link is good for 24 hours and pays straight into your business account.", color = K.inkFaint, textAlign = TextAlign.Center, style = type().label, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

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
    // Each entry is a pair whose second component is the label shown in the Segmented control.
    // method indexes this list.
    val networks = BusinessRules.networksFor(b.currency)
    val amount = remember { mutableStateOf("") }
    val method = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateOf(false) }
    val authorizing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val value = readWithdrawAmount(amount).toLongOrNull() ?: 0L
    // The dialog stays up while authorizing is true. Dismissing it only clears the flag and leaves
    // amount and method as they were.
    if (readAuthorizing(authorizing)) {
        val string = Sw.t("Withdraw %s", b.money(value))
        // onAuthorize is rebuilt whenever scope, store, b, value or networks change, so
        // authorizeWithdraw always sees the amount currently on screen.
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
                {
                    authorizeWithdraw(
                        scope,
                        authorizing,
                        busy,
                        error,
                        store,
                        b,
                        value,
                        networks,
                        method,
                        sent
                    )
                }
            }
        )
    }
    SheetFrame("", "Close" to close, null, false, K.surface) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            val bold = FontWeight.Bold
            T("Withdraw", 20, bold)
            T(Sw.t("To your own number, %s. Available %s.", "+" + (b.ownerPhone ?: ""), b.money(b.balance)), 13, color = K.inkFaint)
            // Once writeSent sets the flag, the form is replaced by a confirmation, and Done
            // simply closes the sheet.
            if (readSent(sent)) {
                T("Sent. It usually arrives within a minute.", 15, FontWeight.SemiBold)
                PrimaryPill("Done", onClick = close)
            } else {
                val s = readWithdrawAmount(amount)
                val onAmountChange = remember { { it: String -> setWithdrawAmount(amount, it.filter { c -> c.isDigit() }) } }
                AmountField("Amount", s, onAmountChange, b.currency)
                val s2 = readWithdrawAmount(amount)
                val list = listOf(10000L, 50000L, 100000L)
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
                val translate = if (readBusy(busy)) Sw.t("Sending\u2026") else Sw.t("Withdraw %s", b.money(value))
                // Enabled only when idle and 1 ≤ value ≤ balance. For example, with a balance of
                // 50000, the 100000 chip leaves the button disabled, and so does an empty field
                // (value 0).
                val flag = !readBusy(busy) && value >= 1 && value <= b.balance
                // The pill does not send anything; it only opens AuthorizeDialog. The transfer
                // starts from onAuthorize.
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

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeBusy(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readWithdrawError(state: MutableState<String?>): String? {
    return state.value
}

private fun readSent(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeSent(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readAuthorizing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeAuthorizing(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
