/*
 * Builds the cross-border send sheet and three helpers: a rate formatter, a sending-progress view
 * and a receipt view. AbroadSheet keeps its state in remembered Compose values and moves through
 * four steps held as a string: form, confirm, pin and done. A LaunchedEffect keyed on currency,
 * rail and amount fetches a quote, and a single problem message gates the Review button. After PIN
 * authorisation, send() either makes a direct transfer or starts a payout and polls its status,
 * then builds the Receipt that the done step shows.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID
import kotlin.math.floor

/** One clean rate anywhere: ≥100 = whole number, ≥1 = 2dp, <1 = 4dp. */
fun rateText(rate: Double): String =
    if (rate >= 100) "%.0f".format(Locale.US, rate)
    else if (rate >= 1) "%.2f".format(Locale.US, rate)
    else "%.4f".format(Locale.US, rate)

/** Cross-border send. The rail starts on the chosen currency's first
 *  network, but every rail is one tap away. */
@Composable
fun AbroadSheet(store: Store, close: () -> Unit, initialCurrency: String? = null, initialPhone: String = "") {
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from the store balance, keeping only currencies whose send
    // flag is set; a missing balance gives an empty list.
    val open = store.balance?.abroad?.filter { it.send } ?: emptyList()

    // Starts on initialCurrency only if it is one of the open send currencies. Otherwise it takes
    // the first open one, or an empty string when none is open, which also stops the quote effect.
    var currency by remember { mutableStateOf(initialCurrency?.takeIf { c -> open.any { it.currency == c } } ?: open.firstOrNull()?.currency ?: "") }
    // Falls back to VELSAREL when the currency has no networks.
    var rail by remember { mutableStateOf(Pesa.networks(currency).firstOrNull() ?: Pesa.Rail.VELSAREL) }
    var phone by remember { mutableStateOf(initialPhone) }
    var amount by remember { mutableStateOf("") }
    var quote by remember { mutableStateOf<Api.AbroadQuote?>(null) }
    var quoteError by remember { mutableStateOf<String?>(null) }
    var step by remember { mutableStateOf("form") }   // form · confirm · pin · done
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }
    var receipt by remember { mutableStateOf<Receipt?>(null) }
    // Sent with a direct transfer and replaced only after one succeeds, so a retry after a failed
    // transfer reuses the same key.
    var key by remember { mutableStateOf(UUID.randomUUID().toString()) }

    // Null for unparsable, zero or negative input: "abc", "0" and "-5" all give null, while "12.5"
    // passes here and is rejected by problem below.
    val amountValue = amount.toDoubleOrNull()?.takeIf { it > 0 }
    val intl = Pesa.internationalPhone(phone, currency)
    val format = Pesa.phoneFormat(currency)

    // Re-quote after a short pause when the country, rail or amount changes.
    LaunchedEffect(currency, rail, amount) {
        // Clearing first keeps a stale quote from showing for new inputs. When a key changes,
        // Compose cancels the running effect, so each keystroke restarts the 350 ms wait.
        quote = null; quoteError = null
        val value = amountValue ?: return@LaunchedEffect
        if (currency.isEmpty()) return@LaunchedEffect
        delay(350)
        try {
            // toLong drops any fraction, so 12.5 is quoted as 12, but problem still blocks that
            // amount.
            quote = store.api.abroadQuote(value.toLong(), Pesa.walletCurrency, currency, rail.server)
        } catch (e: Throwable) {
            // Rethrown so a quote cancelled by a newer key change is not shown as an error.
            if (e is CancellationException) throw e
            quoteError = e.message ?: "Couldn't get today's rate."
        }
    }

    // The first matching case wins, so checks run in order: availability, phone, amount, whole
    // number, quote, then the limit check against today's sent total and the available balance.
    val problem: String? = when {
        open.isEmpty() -> "Sending to another country isn't open yet."
        intl == null -> Sw.t("Enter a %s number, e.g. %s", format.country, format.example)
        amountValue == null -> "Enter an amount."
        amountValue != floor(amountValue) -> "Whole amounts only."
        quoteError != null -> quoteError
        quote == null -> "Getting today's rate…"
        else -> Pesa.limitProblem(amountValue, amountValue, store.sentToday, store.available)
    }

    // Returns without doing anything if the amount, quote or phone is missing.
    fun send() {
        val value = amountValue ?: return
        val q = quote ?: return
        val p = intl ?: return
        scope.launch {
            sending = true; sendError = null
            try {
                // Formatted once from the quote and used by both receipt branches.
                val received = Pesa.money(q.received, q.toCurrency, showCents = true, convert = false)
                if (rail == Pesa.Rail.VELSAREL) {
                    // Our own rail: a direct transfer with an immediate receipt.
                    val out = store.api.transfer(p, value.toLong(), null, key, q.received)
                    key = UUID.randomUUID().toString()
                    receipt = Receipt(PayKind.SEND, out.reference, value, value, out.recipientName ?: "+$p", listOf("They receive" to received))
                } else {
                    // Sends the quoted received amount and currency with the payout and keeps the
                    // returned reference for polling and the receipt.
                    val ref = store.api.payoutAbroad(p, value.toLong(), rail.server!!, q.toCurrency, q.received, "+$p")
                    var status = "PENDING"
                    repeat(24) {   // ~a minute: poll until the rail reports a final status
                        if (status == "PENDING") {
                            // Each round waits 2.5 s before asking, so 24 rounds make the minute.
                            // A failed status call counts as PENDING and polling continues; once
                            // the status leaves PENDING, the remaining rounds do nothing.
                            delay(2_500)
                            status = runCatching { store.api.payoutStatus(ref) }.getOrDefault("PENDING")
                        }
                    }
                    if (status == "VOID") {   // the rail couldn't receive it
                        sendError = "${rail.title} couldn't receive this. Nothing left your wallet."
                        // Returns to confirm with the error shown; no receipt is built and the
                        // store isn't refreshed.
                        step = "confirm"; return@launch
                    }
                    receipt = Receipt(
                        PayKind.SEND, ref, value, value, "${rail.title} · +$p",
                        listOf("They receive" to received, "Reference" to ref).let {
                            // APPLIED adds a Delivered row; any other status, including one still
                            // PENDING after the minute, adds stuckRows instead.
                            if (status == "APPLIED") it + ("Status" to "Delivered") else it + stuckRows
                        },
                    )
                }
                // Refreshed only after success, so balance and sentToday reflect the send before
                // the receipt appears.
                store.refresh()
                step = "done"
            } catch (e: Exception) {
                // A message like "Limit reached. " becomes "Couldn't send: Limit reached." because
                // trailing dots and spaces are trimmed before one full stop is added.
                sendError = e.message?.let { "Couldn't send: ${it.trimEnd('.', ' ')}." } ?: "Couldn't send."
                step = "confirm"
            } finally {
                // Cleared on every path, including the VOID early return, so the pin step's Back
                // and the confirm button work again.
                sending = false
            }
        }
    }

    // Back is hidden while a send runs, so the pin step can't be left mid-send; Close stays
    // available at every step.
    SheetFrame(
        title = if (step == "done") "Sent" else "Send abroad",
        action = when (step) { "confirm" -> "Back" to { step = "form" }; "pin" -> if (!sending) "Back" to { step = "confirm" } else null; else -> null },
        trailing = if (step == "done") "Done" to close else "Close" to close,
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            when (step) {
                "form" -> {
                    if (open.isEmpty()) {
                        T("Sending to another country isn't open yet.", 15)
                    } else {
                        SectionLabel("Country")
                        // coerceAtLeast(0) highlights the first chip when the current currency
                        // isn't found.
                        Segmented(open.map { "${currencyMark(it.currency)} ${it.currency}" }, open.indexOfFirst { it.currency == currency }.coerceAtLeast(0)) {
                            currency = open[it].currency
                            // Switching country resets the rail to that currency's first network,
                            // as at start.
                            rail = Pesa.networks(currency).firstOrNull() ?: Pesa.Rail.VELSAREL
                        }
                        PayField("Recipient phone", phone, { phone = it }, format.example, KeyboardType.Phone)
                        SectionLabel("Network")
                        // Our own rail comes first, then the currency's networks.
                        val rails = listOf(Pesa.Rail.VELSAREL) + Pesa.networks(currency)
                        // Long rail names are shortened to fit the chips.
                        Segmented(rails.map { it.title.let { t -> if (t.length > 8) t.take(6) + "…" else t } }, rails.indexOf(rail).coerceAtLeast(0)) { rail = rails[it] }
                        val q = quote
                        AmountField("Amount", amount, { amount = it }, Pesa.walletCurrency)
                        if (q != null) {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                SummaryRow("They receive", Pesa.money(q.received, q.toCurrency, showCents = true, convert = false), accent = true)
                                // rateText picks the precision, so a rate of 0.00734 reads 0.0073,
                                // 3.14159 reads 3.14 and 150.456 reads 150.
                                SummaryRow("Rate", "1 ${q.currency} = ${rateText(q.rate)} ${q.toCurrency}")
                                q.fee?.takeIf { it > 0 }?.let { SummaryRow("Network fee", Pesa.money(it, q.toCurrency, showCents = true, convert = false)) }
                                T("Today's rate. VelsaRel's 2.5% conversion is included.", 12, color = K.secondary)
                            }
                        }
                        // Only one problem is shown at a time, below the fields.
                        if (amountValue != null && problem != null) FormError(problem)
                        // Review stays disabled while any problem exists, even when the message is
                        // hidden because no amount is entered.
                        PrimaryPill("Review", enabled = problem == null) { step = "confirm" }
                    }
                }
                "confirm" -> {
                    val q = quote
                    // The destination always shows, whichever rail sends it.
                    val name = if (rail == Pesa.Rail.VELSAREL) "VelsaRel" else rail.title
                    // If the phone no longer validates, only "+" is shown after the name.
                    SummaryRow("To", "$name · +${intl ?: ""}")
                    SummaryRow("You send", Pesa.money(amountValue ?: 0.0), accent = true)
                    if (q != null) {
                        SummaryRow("Rate", "1 ${q.currency} = ${rateText(q.rate)} ${q.toCurrency}")
                        q.fee?.takeIf { it > 0 }?.let { SummaryRow("Network fee", Pesa.money(it, q.toCurrency, showCents = true, convert = false)) }
                        SummaryRow("They receive", Pesa.money(q.received, q.toCurrency, showCents = true, convert = false), accent = true)
                    }
                    sendError?.let { FormError(it) }
                    // Disabled while a send is in flight. Moving to pin hands over to Authorize,
                    // whose callback runs send().
                    PrimaryPill("Confirm & pay", enabled = q != null && !sending) { step = "pin" }
                }
                "pin" -> if (sending) {
                    // The rail title is passed only for non-VELSAREL rails, which adds the
                    // waiting-for-network line.
                    SendingProgress("Sending ${Pesa.money(amountValue ?: 0.0)}…", if (rail == Pesa.Rail.VELSAREL) null else rail.title)
                } else {
                    Authorize { send() }
                }
                "done" -> receipt?.let { ReceiptView(it, close) }
            }
        }
    }
}

/** A send on its way: [text] and, for a mobile-money rail, the network that delivers it. */
@Composable
fun SendingProgress(text: String, railTitle: String?) {
    Column(Modifier.padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        T(text, 20, FontWeight.SemiBold)
        // Shown only when a rail title is given; direct transfers get just the amount line.
        railTitle?.let { T(Sw.t("Waiting for %s to confirm…", it), 14, color = K.secondary) }
    }
}

/** A sent payment's receipt: the confirmation as it reads in the SMS, its details, and Done. */
@Composable
fun ReceiptView(receipt: Receipt, close: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The SMS-style text sits in its own card above the detail rows.
        T(receipt.sms, 15, modifier = Modifier.kitCard().padding(16.dp))
        // Each label and value pair from extra becomes one row in list order, for example They
        // receive, Reference, then Status or stuckRows.
        Column { receipt.extra.forEach { (label, value) -> SummaryRow(label, value) } }
        PrimaryPill("Done", onClick = close)
    }
}
