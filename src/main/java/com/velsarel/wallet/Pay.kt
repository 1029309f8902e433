/*
 * Lets the user pay, request, split and get paid, starting from PayTab, which only opens sheets
 * through the open callback. PaySheet checks its form, then takes one of two routes. A send, in
 * shillings or dollars, waits for AuthorizeDialog and carries a per-sheet key. A request or split
 * calls requestPayment once per number and records each request in Store. ScanSheet looks a shop
 * up first and pays it only after the lookup has filled shop. GetPaidSheet makes a QR for an
 * amount, then refreshes the Store every three seconds until an unseen incoming line matches that
 * amount. While busy is true, the sheets ignore the Close action.
 */
package com.velsarel.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.util.UUID
import kotlin.math.ceil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tab.PAY (and Sheet.PayPage): scan a shop's code, send, request or split, get paid, and the people paid lately. */
@Composable
fun PayTab(store: Store, open: (Sheet) -> Unit) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        V29Title("Scan & pay")
        PrimaryPill("Scan to pay") { open(Sheet.Scan()) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One pill for each PayKind entry, each opening Sheet.Pay for that kind with no
            // contact or amount given.
            PayKind.entries.forEach { k -> OutlinePill(k.title, Modifier.weight(1f)) { open(Sheet.Pay(k)) } }
        }
        OutlinePill("Get paid") { open(Sheet.GetPaid) }
        // Sending abroad: a row per country open for sending, opening the send on it.
        store.balance?.abroad.orEmpty().filter { it.send }.forEach { c ->
            Row(Modifier.fillMaxWidth().press(Sw.t("Send to %s", c.currency)) { open(Sheet.Abroad(c.currency)) }.padding(vertical = 10.dp)) { SendPickCountryLabel(c.currency)() }
        }
        // The Recent strip is left out entirely when store.recents is empty; tapping a person
        // opens a SEND with that person passed along, which fills the phone field and shows their
        // avatar.
        if (store.recents.isNotEmpty()) {
            SectionLabel("Recent")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                store.recents.forEach { p ->
                    Column(Modifier.press(p.name) { open(Sheet.Pay(PayKind.SEND, p)) }, horizontalAlignment = Alignment.CenterHorizontally) {
                        PayTabAvatar(p)()
                        T(p.name, 12, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Sheet.Pay: SEND moves money to another wallet (confirmed with Authorize); REQUEST asks a number for an
 * amount by a mobile-money prompt; SPLIT asks each of the others for their share of a total. Each request is
 * recorded (Store.recordRequest), to be followed when the wallet opens.
 */
@Composable
fun PaySheet(store: Store, sheet: Sheet.Pay, close: () -> Unit) {
    val kind = sheet.kind
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf(sheet.contact?.phone.orEmpty()) }
    var amount by remember { mutableStateOf(sheet.amount.orEmpty()) }
    var people by remember { mutableStateOf("2") }
    // A split's other numbers after [phone], by their place (2 up to people - 1).
    var more by remember { mutableStateOf(mapOf<Int, String>()) }
    // People includes the user, so "4" gives places 2 and 3. With phone that makes three numbers
    // to ask. A people value below 3, or one that isn't a number, leaves only phone.
    val others = if (kind == PayKind.SPLIT) 2 until (people.toIntOrNull() ?: 2) else IntRange.EMPTY
    // Entries in more whose place is outside the current range stay in the map but are not
    // counted. Lowering people and raising it again brings back the numbers typed before.
    val numbers = listOf(phone) + others.map { more[it].orEmpty() }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var authorizing by remember { mutableStateOf(false) }
    var receipt by remember { mutableStateOf<Receipt?>(null) }
    // One key per payment, so a retry after a lost answer can't pay twice.
    val key = remember { UUID.randomUUID().toString() }
    // A send may go from the USD account, in dollars with cents (usdTransferQuote / usdTransfer).
    var currency by remember { mutableStateOf(Pesa.walletCurrency) }
    val usd = kind == PayKind.SEND && currency == "USD"
    var usdQuote by remember { mutableStateOf<Api.SendQuote?>(null) }
    // A dollar send accepts any positive decimal. Everything else accepts only what
    // BillRules.whole parses. A null value makes share null, which keeps the main button disabled.
    val value = if (usd) amount.toDoubleOrNull()?.takeIf { it > 0 } else BillRules.whole(amount)?.toDouble()
    fun money(v: Double) = if (usd) ccy(v, "USD") else Pesa.money(v)
    // This restarts whenever usd or value changes, which cancels the previous wait or call. The
    // quote is cleared first so an old fee is never shown against a new amount. The 350 ms delay
    // means fast typing fetches only the last amount. A cancellation is rethrown rather than shown
    // as an error.
    LaunchedEffect(usd, value) {
        usdQuote = null
        if (usd && value != null) { delay(350); runCatching { store.api.usdTransferQuote(value) }.onSuccess { usdQuote = it }.onFailure { if (it is CancellationException) throw it; error = it.message } }
    }
    // A split rounds each share up, so a total of 1000 among 3 gives ceil(333.33…) = 334. With
    // fewer than 2 people, or a non-numeric count, share is null. For SEND and REQUEST the share
    // is the whole value.
    val share = if (kind == PayKind.SPLIT) value?.let { v -> people.toIntOrNull()?.takeIf { it >= 2 }?.let { ceil(v / it) } } else value

    SheetFrame(kind.title, trailing = "Close" to { if (!busy) close() }) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Once a receipt exists it replaces the whole form, and the return skips every field
            // below it.
            receipt?.let { ReceiptView(it, close); return@Column }
            if (sheet.fromSolo) SoloSuggestion()
            sheet.contact?.let { p ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    PayTabAvatar(p)()
                    T(p.name, 17, FontWeight.SemiBold)
                }
            }
            PayField("Phone number", phone, { phone = it.take(20) }, "07XX XXX XXX", KeyboardType.Phone)
            // The currency switch is offered only for a SEND when the store has a USD account.
            // Choosing index 1 moves the form to dollars and clears the quote through the effect
            // above.
            if (kind == PayKind.SEND && store.usd != null) Segmented(listOf(Pesa.walletCurrency, "USD"), if (usd) 1 else 0) { currency = if (it == 1) "USD" else Pesa.walletCurrency }
            AmountField(if (kind == PayKind.SPLIT) "Total" else "Amount", amount, { amount = it }, if (usd) "USD" else Pesa.walletCurrency)
            // Only the shilling amount must be whole, so this message is hidden while sending
            // dollars.
            if (amount.isNotEmpty() && value == null && !usd) FormError("Whole shillings only.")
            usdQuote?.let { q -> SummaryRow("Fee", money(q.fee)); SummaryRow("Total", money(q.total), accent = true) }
            if (kind == PayKind.SPLIT) {
                PayField("People, you included", people, { people = it.take(2) }, "2", KeyboardType.Number)
                others.forEach { i -> PayField(Sw.t("Phone number %d", i), more[i].orEmpty(), { more = more + (i to it.take(20)) }, "07XX XXX XXX", KeyboardType.Phone) }
                share?.let { T(Sw.t("Each pays %s", Pesa.money(it)), 14, color = K.secondary) }
            }
            if (kind == PayKind.SEND && !usd) PayField("Note", note, { note = it.take(60) }, "What it's for")
            error?.let { FormError(it) }
            // The button is enabled only when there is a share and every number, including a
            // split's extra ones, is non-blank.
            PrimaryPill(if (busy) "Sending…" else kind.title, share != null && numbers.all { it.isNotBlank() } && !busy) {
                val v = share ?: return@PrimaryPill
                error = null
                // If any number fails Pesa.walletPhone, nothing is sent or asked; only the hint is
                // shown.
                if (numbers.any { Pesa.walletPhone(it) == null }) error = Pesa.getPhoneHint()
                else if (kind == PayKind.SEND) {
                    // A shilling send is checked by limitProblem against today's sends and the
                    // available balance. A dollar send must stay within USD_TRANSFER_MAX and must
                    // already have its quote. Its total, with the fee, must also fit the USD
                    // available balance, taken as 0 when there is no USD account.
                    error = if (!usd) Pesa.limitProblem(v, v, store.sentToday, store.available) else when {
                        v > USD_TRANSFER_MAX -> Sw.t("Max %s per transaction.", money(USD_TRANSFER_MAX))
                        usdQuote == null -> "Getting the fee…"
                        usdQuote!!.total > (store.usd?.available ?: 0.0) -> "That's more than your available balance."
                        else -> null
                    }
                    // Only a send that passed every check opens AuthorizeDialog; the transfer
                    // itself runs from the dialog's confirm below.
                    if (error == null) authorizing = true
                } else {
                    // Requests and splits go out with no Authorize step, one number after another.
                    // Each asks for the share truncated to a whole number, on the guessed rail's
                    // server name or "mpesa" when it has none.
                    busy = true
                    scope.launch {
                        runCatching {
                            numbers.map { n ->
                                val local = Pesa.localNumber(n)
                                val rail = Pesa.guessRail(local)
                                // The contact's name is used only for the first number, and only
                                // while it still equals phone; other numbers are named by their
                                // spaced local form.
                                val who = sheet.contact?.takeIf { n == phone }?.name ?: Pesa.spaced(local)
                                val ref = store.api.requestPayment(n, v.toLong(), rail.server ?: "mpesa")
                                // Each payer is remembered, and each request recorded as
                                // "pending", straight after its own call succeeds. If a later
                                // number fails, the earlier ones stay recorded, and the error
                                // shows with no receipt.
                                store.rememberPayer(Store.Person(who, local, rail))
                                store.recordRequest(Store.SentRequest(ref, who, v, kind == PayKind.SPLIT, Instant.now().toString(), "pending"))
                                ref to rail
                            }
                        }
                            .onSuccess { sent ->
                                receipt = Receipt(kind, sent.joinToString(", ") { it.first }, v, v, numbers.joinToString(", ") { Pesa.displayPhone(it) }, sent.map { "Network" to it.second.title })
                            }
                            .onFailure { error = it.message }
                        // Busy is cleared after both success and failure, so the button and Close
                        // work again.
                        busy = false
                    }
                }
            }
        }
    }
    // The dialog shows only while authorizing and with a share. Its third argument is true only
    // for a shilling send above STREET_MODE_LIMIT while street mode is on.
    if (authorizing && share != null) {
        AuthorizeDialog(Sw.t("Send %s", money(share)), { authorizing = false }, !usd && store.streetMode && share > STREET_MODE_LIMIT) {
            authorizing = false
            busy = true
            scope.launch {
                // The refresh runs inside the same runCatching as the dollar transfer, so a failed
                // refresh after a successful transfer shows as an error with no receipt. Both
                // transfer calls pass the same key that was made when the sheet opened.
                if (usd) runCatching { store.api.usdTransfer(phone, share, key).also { store.refresh() } }
                    .onSuccess { t ->
                        val who = t.recipientName ?: Pesa.displayPhone(phone)
                        // The dollar receipt shows amount and total, fee included, from the
                        // server's reply, and the USD balance after the refresh.
                        receipt = Receipt(PayKind.SEND, t.reference, t.amount, t.total, who, listOf("New balance" to money(store.usd?.balance ?: 0.0)), "USD")
                    }
                    .onFailure { error = it.message }
                else runCatching { store.transfer(share, phone, note, key) }
                    .onSuccess { sent ->
                        if (sent.ok == true) {
                            val who = sent.recipientName ?: Pesa.displayPhone(phone)
                            // A successful shilling send saves the recipient on the VELSAREL rail.
                            // A reply that is not ok shows its reason instead of a receipt.
                            store.rememberRecipient(Store.Person(who, Pesa.localNumber(phone), Pesa.Rail.VELSAREL))
                            receipt = Receipt(PayKind.SEND, sent.ref, share, share, who, listOf("New balance" to newBalance(store)))
                        } else error = sent.reason
                    }
                    .onFailure { error = it.message }
                // Busy is cleared after either kind of transfer, whatever its outcome.
                busy = false
            }
        }
    }
}

/** Sheet.Scan: pay a shop by its number, given (a link or a place), or typed; the payment is confirmed with Authorize. */
@Composable
fun ScanSheet(store: Store, prefill: String?, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf(prefill.orEmpty()) }
    var shop by remember { mutableStateOf<ShopPreview?>(null) }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var authorizing by remember { mutableStateOf(false) }
    var paid by remember { mutableStateOf<ShopPaid?>(null) }
    val key = remember { UUID.randomUUID().toString() }
    // The amount must be whole, in the same way as a shilling send; a null value disables Pay.
    val value = BillRules.whole(amount)

    // The trimmed text is the lookup key. On success it also replaces code, so shopPay later uses
    // exactly the number that was found.
    fun look(raw: String) {
        busy = true
        error = null
        scope.launch {
            runCatching { store.api.shopLookup(raw.trim()) }.onSuccess { shop = it; code = raw.trim() }.onFailure { error = it.message }
            busy = false
        }
    }
    // A prefilled code, from a link or a place, is looked up once when the sheet opens, and the
    // typing step is skipped.
    LaunchedEffect(Unit) { if (!prefill.isNullOrBlank()) look(prefill) }

    SheetFrame("Scan to pay", trailing = "Close" to { if (!busy) close() }) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            val s = shop
            val done = paid
            // There are three steps: the result after paying, the shop-number form until a lookup
            // succeeds, and the amount form for the shop that was found.
            if (done != null) {
                Headline(Pesa.money(done.amount), 40)
                T(Sw.t("Paid to %s", done.shopName), 16, FontWeight.SemiBold)
                SummaryRow("Reference", done.reference)
                SummaryRow("New balance", newBalance(store))
                PrimaryPill("Done", onClick = close)
            } else if (s == null) {
                T("Type the shop number printed under its QR code.", 14, color = K.secondary)
                PayField("Shop number", code, { code = it.take(20) }, "1234567", KeyboardType.Number)
                error?.let { FormError(it) }
                PrimaryPill(if (busy) "Checking…" else "Continue", code.isNotBlank() && !busy) { look(code) }
            } else {
                T(s.name, 20, FontWeight.Bold)
                if (s.verified) T("Verified shop", 13, color = K.secondary)
                AmountField("Amount", amount, { amount = it }, s.currency)
                if (amount.isNotEmpty() && value == null) FormError("Whole shillings only.")
                PayField("Note", note, { note = it.take(60) }, "What it's for")
                error?.let { FormError(it) }
                PrimaryPill(if (busy) "Paying…" else value?.let { Sw.t("Pay %s", Pesa.money(it, s.currency)) } ?: "Pay", value != null && !busy) {
                    // The button is enabled only while value is non-null, and this runs the same
                    // limit check as a shilling send before Authorize.
                    error = Pesa.limitProblem(value!!.toDouble(), value.toDouble(), store.sentToday, store.available)
                    if (error == null) authorizing = true
                }
            }
        }
    }
    val s = shop
    // The dialog also needs the shop and a valid amount. If the amount is edited into something
    // invalid, the dialog closes.
    if (authorizing && s != null && value != null) {
        AuthorizeDialog(Sw.t("Pay %s to %s", Pesa.money(value, s.currency), s.name), { authorizing = false },
            store.streetMode && value > STREET_MODE_LIMIT) {
            authorizing = false
            busy = true
            scope.launch {
                // The key stays the same across retries on this sheet. The store is refreshed
                // before paid is set, so the result's new balance is current.
                runCatching { store.api.shopPay(code, value, note, key) }
                    .onSuccess { store.refresh(); paid = it }
                    .onFailure { error = it.message }
                busy = false
            }
        }
    }
}

/**
 * Sheet.GetPaid: the customer's number, a QR for an amount (createQr), watched until the money is in,
 * and the shop QR of a business account.
 */
@Composable
fun GetPaidSheet(store: Store, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val qr = remember { mutableStateOf<QrCollection?>(null) }
    var paid by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }
    val shopQr = remember { mutableStateOf<ShopCode?>(null) }
    val shopQrError = remember { mutableStateOf<String?>(null) }
    // The job state is handed to PaidSheetJobDisposer, whose result is what runs when the sheet
    // leaves composition.
    DisposableEffect(Unit) { PaidSheetJobDisposer(job) }
    // The shop QR is loaded once per opening, separately from the amount QR; either its code or
    // its error message fills the last section.
    LaunchedEffect(Unit) { PaidSheetShopQrLoader(store, shopQr, shopQrError).load() }

    SheetFrame("Get paid", trailing = "Done" to close) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            T(Sw.t("People pay you by sending to %s on VelsaRel, or from M-Pesa with a QR for an amount.", Pesa.displayPhone(store.phone)), 14, color = K.secondary)
            val q = qr.value
            if (q == null) {
                AmountField("Amount", amount, { amount = it })
                PayField("For", note.value, { note.value = it.take(60) }, "What it's for")
                error?.let { FormError(it) }
                val v = BillRules.whole(amount)
                PrimaryPill("Make QR", v != null) {
                    error = null
                    scope.launch {
                        // The button is enabled only when v is non-null, and v is captured at the
                        // tap, so editing the amount later does not change the QR.
                        runCatching { store.api.createQr(v!!) }.onSuccess { c ->
                            qr.value = c
                            // Watch for the money: a new line in for this amount, seen on a refresh.
                            val seen = store.activity.orEmpty().map { it.id }.toSet()
                            // The check runs every 3 s until paid, and a failed refresh is
                            // ignored. A new line with a positive amount whose whole part equals
                            // the QR amount counts: for a QR of 500, 500.0 and 500.9 match, but
                            // 499.5 does not.
                            job.value = scope.launch {
                                while (!paid) {
                                    delay(3000)
                                    runCatching { store.refresh() }
                                    paid = store.activity.orEmpty().any { it.id !in seen && it.amount > 0 && it.amount.toLong() == c.amount }
                                }
                            }
                        }.onFailure { error = it.message }
                    }
                }
            } else if (!paid) {
                // The QR picture is fetched again only when its URL changes; until then nothing is
                // drawn above the summary.
                val img by produceState<ImageBitmap?>(null, q.qrPng) { loadRemoteImage(q.qrPng) }
                img?.let { Image(it, Sw.t("QR code to pay %s", Pesa.money(q.amount)), Modifier.size(240.dp).align(Alignment.CenterHorizontally)) }
                with(PaidSheetAmountSummary(Pesa.money(q.amount), note, qr)) { Content() }
                T("Waiting for the payment…", 14, color = K.secondary)
            } else {
                T("Paid", 22, FontWeight.Bold)
                with(PaidSheetBalanceSummary(store, qr, note)) { Content() }
            }
            // The shop QR section appears under every step, before and after the payment arrives.
            SectionLabel("Shop QR")
            shopQr.value?.let { c ->
                QrImage(c.url, 200, Sw.t("Shop QR code"))
                T(c.name, 16, FontWeight.SemiBold)
                c.number?.let { T(Sw.t("Shop number %s", it), 14, color = K.secondary) }
            }
            shopQrError.value?.let { T(it, 14, color = K.secondary) }
        }
    }
}
