/*
 * Shows a bill-payment sheet whose stage is chosen by which state is set: the biller list when
 * nothing is chosen, account entry once a biller is set, amount entry once the account is
 * validated, and the result once a receipt exists, which takes precedence over every other stage.
 * Billers load once when the sheet opens, and a prefill can preselect one of them. Validating an
 * account draws a fresh random key, which each later payBill call receives. A payment runs only
 * after the approval dialog confirms it, and a receipt whose status is "pending" is polled until
 * it changes.
 */
package com.velsarel.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun LiveBillsSheet(store: Store, close: () -> Unit, prefill: BillPrefill? = null) {
    // Null means the biller list is still loading. An empty list means either no billers or a
    // failed load, and the two are told apart by error.
    var billers by remember { mutableStateOf<List<Biller>?>(null) }
    var biller by remember { mutableStateOf<Biller?>(null) }
    var acct by remember { mutableStateOf<BillAccount?>(null) }
    // Once non-null, the sheet shows only the result view. It also serves as the key of the
    // polling effect below.
    var receipt by remember { mutableStateOf<BillReceipt?>(null) }
    var account by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    // Replaced after every successful account validation. After a failed payBill it is not
    // replaced, so a second attempt for the same account sends the same key.
    var key by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var authorizing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // True only when the prefill matched a loaded biller. Picking a biller by hand clears it.
    var suggested by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        runCatching { store.api.billers() }
            .onSuccess { list ->
                billers = list
                // A prefill whose billerId is not in the loaded list is ignored, and the customer
                // starts at the list.
                if (prefill != null) {
                    val match = list.firstOrNull { it.id == prefill.billerId }
                    if (match != null) {
                        biller = match
                        account = prefill.account ?: ""
                        amount = prefill.amount ?: ""
                        suggested = true
                    }
                }
            }
            .onFailure {
                // On failure the list becomes empty rather than staying null, so "Loading…" is
                // replaced by the empty-state body and the error text above it.
                error = it.message
                billers = emptyList()
            }
    }

    // Keep polling a submitted payment so the customer sees the honest
    // outcome rather than a forever "pending". Poll only while the status
    // says pending; a terminal result lands on the receipt and the wallet
    // refreshes.
    LaunchedEffect(receipt) {
        // No receipt means nothing to poll. The effect restarts whenever receipt changes.
        val current = receipt ?: return@LaunchedEffect
        while (current.status == "pending") {
            delay(4000L)
            // A failed or null status call is skipped, and the loop waits another 4 seconds and
            // tries again.
            val next = runCatching { store.api.billStatus(current.reference) }.getOrNull() ?: continue
            // Any non-pending status refreshes the store, which presumably updates the balance the
            // amount stage reads.
            if (next.status != "pending") {
                store.refresh()
            }
            // A changed receipt is stored and this run ends. Because receipt is the effect key, a
            // new run starts for the new value and keeps polling only if it is still pending. An
            // unchanged result keeps this loop going.
            if (next != receipt) {
                receipt = next
                return@LaunchedEffect
            }
        }
    }

    // Null whenever BillRules.whole rejects the text, including an empty field. The pay button
    // stays disabled while it is null.
    val value: Long? = BillRules.whole(amount)
    val b = biller
    val a = acct

    // The dialog appears only after the pay button has passed its range and balance checks and set
    // authorizing, with biller, account and amount all present.
    if (authorizing && b != null && a != null && value != null) {
        // Real wallet debit, so ask for the customer's own approval first.
        val title = Sw.t("Pay %s from wallet", Pesa.money(value, b.currency))
        val onDismiss = remember {
            { authorizing = false }
        }
        // True only in street mode with an amount above 500000. For example, 600000 in street mode
        // gives true, and the same amount outside street mode gives false.
        val hardCap = store.streetMode && value > 500000.0
        // Keyed on the values it captures, so the callback is rebuilt when the biller, account or
        // amount changes.
        val onConfirm = remember(scope, store, b, a, value) {
            {
                // Closes the dialog and marks the sheet busy before the request starts, so the
                // back action and the buttons ignore input while it runs.
                authorizing = false
                busy = true
                error = null
                scope.launch {
                    // Success stores the receipt, which switches the sheet to the result view and
                    // starts polling if it is pending. Failure keeps the amount stage and shows
                    // the message.
                    runCatching { store.api.payBill(b.id, a.account, value, key) }
                        .onSuccess { receipt = it }
                        .onFailure { error = it.message }
                    busy = false
                }
                // Makes the lambda return Unit explicitly, not the Job from launch.
                Unit
            }
        }
        AuthorizeDialog(title, onDismiss, hardCap, onConfirm)
    }

    val onBack = remember(close) {
        {
            // Close is ignored while a validation or payment request is in flight.
            if (!busy) close()
        }
    }

    SheetFrame("Bills & airtime", action = "Close" to onBack) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            val r = receipt
            if (r != null) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Falls back to the raw biller id when the list does not contain it.
                    val name = billers?.firstOrNull { it.id == r.biller }?.name ?: r.biller
                    // Only "success" and "failed" are treated as final, and any other status shows
                    // the processing view.
                    when (r.status) {
                        "success" -> {
                            Icon(Icons.Filled.CheckCircle, null, Modifier.size(56.dp), K.text)
                            Headline(Pesa.money(r.amount, r.currency), 40)
                            T(Sw.t("Paid to %s", name), 16, FontWeight.SemiBold)
                            T(r.account, 14, color = K.secondary)
                            val token = r.token
                            if (token != null) {
                                Column(
                                    Modifier.fillMaxWidth().kitCard().padding(16.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    T("Your token", 13, FontWeight.SemiBold, K.secondary)
                                    SelectionContainer {
                                        T(token, 22, FontWeight.Bold)
                                    }
                                    // The label stays "Copied" for as long as this sheet stays
                                    // open, because nothing resets the flag.
                                    OutlinePill(if (copied) "Copied" else "Copy token") {
                                        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        clipboard.setPrimaryClip(ClipData.newPlainText("token", token))
                                        copied = true
                                    }
                                }
                            }
                            r.receipt?.let {
                                T(Sw.t("Receipt %s", it), 13, color = K.secondary)
                            }
                        }
                        "failed" -> {
                            Icon(Icons.Filled.Cancel, null, Modifier.size(56.dp), K.negative)
                            T("Not paid", 20, FontWeight.Bold)
                            // Falls back to a fixed message when the receipt carries no reason.
                            T(
                                r.reason ?: "The biller didn't accept this payment. Your money is back in your wallet.",
                                14,
                                FontWeight.SemiBold,
                                K.negative,
                                align = TextAlign.Center
                            )
                        }
                        else -> {
                            CircularProgressIndicator(color = K.ink)
                            T("Processing \u2014 we'll confirm shortly", 18, FontWeight.Bold, align = TextAlign.Center)
                            T(
                                if (r.needsReview) {
                                    "This is taking longer than usual. We're checking with the biller; your money is held safely until we know."
                                } else {
                                    Sw.t("Your money is held until %s confirms. You can close this screen.", name)
                                },
                                14,
                                color = K.secondary,
                                align = TextAlign.Center
                            )
                        }
                    }
                    // Closes the sheet whatever the status, including while the payment is still
                    // processing.
                    PrimaryPill("Done") { close() }
                }
            } else if (b != null && a != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    InkIcon(billIcon(b.category))
                    Column {
                        T(b.name, 18, FontWeight.Bold)
                        T(
                            a.customerName?.let { "$it \u00b7 ${a.account}" } ?: a.account,
                            14,
                            FontWeight.SemiBold,
                            K.secondary,
                            maxLines = 2
                        )
                    }
                }
                if (suggested) {
                    SoloSuggestion()
                }
                AmountField("Amount", amount, { amount = it }, b.currency)
                // Shows the hint only for non-empty text that BillRules.whole rejects.
                if (amount.isNotEmpty() && value == null) {
                    T("Whole shillings only.", 13, FontWeight.SemiBold, K.negative)
                }
                AmountChips(amount, BillRules.chips(b)) { amount = it }
                T(
                    Sw.t(
                        "Between %s and %s. Available: %s",
                        Pesa.money(b.minAmount, b.currency),
                        Pesa.money(b.maxAmount, b.currency),
                        Pesa.money(store.available)
                    ),
                    13,
                    color = K.secondary
                )
                error?.let {
                    T(it, 14, FontWeight.SemiBold, K.negative)
                }
                val label = if (busy) {
                    Sw.t("Paying\u2026")
                } else {
                    value?.let { Sw.t("Pay %s from wallet", Pesa.money(it, b.currency)) } ?: Sw.t("Pay from wallet")
                }
                PrimaryPill(label, value != null && !busy) {
                    // The button is enabled only when value is non-null, so the assertion holds.
                    // For example, with a range of 1000..500000 and 20000 available, 30000 passes
                    // the range check but fails the balance check and shows the balance error. 800
                    // fails the range check instead.
                    if (value!! in b.minAmount..b.maxAmount) {
                        if (value > store.available) {
                            error = Sw.t("Not enough balance. Available: %s", Pesa.money(store.available))
                        } else {
                            authorizing = true
                        }
                    } else {
                        error = Sw.t(
                            "Enter between %s and %s.",
                            Pesa.money(b.minAmount, b.currency),
                            Pesa.money(b.maxAmount, b.currency)
                        )
                    }
                }
                if (!busy) {
                    // Returns to account entry by clearing acct. The typed account and amount are
                    // kept.
                    BackLink {
                        error = null
                        acct = null
                    }
                }
            } else if (b != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    InkIcon(billIcon(b.category))
                    T(b.name, 18, FontWeight.Bold)
                }
                if (suggested) {
                    SoloSuggestion()
                }
                // "account" kinds get an ASCII keyboard and "phone" kinds a phone keyboard. Every
                // other kind falls back to a number keyboard.
                val keyboard = when (b.accountKind) {
                    "account" -> KeyboardType.Ascii
                    "phone" -> KeyboardType.Phone
                    else -> KeyboardType.Number
                }
                // Input is cut to its first 40 characters on every change.
                InputBox(account, { account = it.take(40) }, Sw.t(b.accountLabel), keyboard, 18, 12.dp)
                error?.let {
                    T(it, 14, FontWeight.SemiBold, K.negative)
                }
                PrimaryPill(if (busy) "Checking\u2026" else "Continue", account.isNotBlank() && !busy) {
                    busy = true
                    error = null
                    // Ask the biller who this account is before any money moves.
                    scope.launch {
                        try {
                            // The trimmed account is validated. Setting acct moves the sheet to
                            // the amount stage, and the new key then belongs to this account.
                            acct = store.api.validateBill(b.id, account.trim())
                            key = UUID.randomUUID().toString()
                        } catch (e: Exception) {
                            // A generic message is used when the exception has none.
                            error = e.message ?: "Could not check that account."
                        }
                        // Runs after both success and failure, so the button is enabled again
                        // either way.
                        busy = false
                    }
                }
                if (!busy) {
                    // Clearing biller returns to the list. Picking again resets account, amount
                    // and error.
                    BackLink {
                        error = null
                        biller = null
                    }
                }
            } else {
                error?.let {
                    T(it, 14, FontWeight.SemiBold, K.negative)
                }
                // Null means the load has not finished yet. An empty list comes from a successful
                // empty load or from a failure.
                if (billers == null) {
                    T("Loading\u2026", 15, color = K.secondary)
                } else if (billers!!.isEmpty()) {
                    SoonBody("Bills & airtime", "Pay LUKU, TV and water, and buy airtime.")
                } else {
                    for (option in billers!!) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(K.surface)
                                .press(option.name, scale = 0.98f) {
                                    // Choosing a biller clears earlier input and the prefill
                                    // suggestion, so nothing from another biller carries over.
                                    account = ""
                                    amount = ""
                                    error = null
                                    suggested = false
                                    biller = option
                                }
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            InkIcon(billIcon(option.category))
                            T(option.name, 16, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Icon(Ic.chevronRight, null, tint = K.secondary)
                        }
                    }
                }
            }
        }
    }
}
