/*
 * Collects money into the wallet by having a mobile-money rail push a payment prompt to a phone,
 * either in the wallet currency or as a foreign charge converted at a quoted rate. Phone and
 * amount are re-validated on every recomposition, and a debounced effect fetches the foreign quote
 * whenever currency or amount changes. "Review top-up" shows a summary, then Send starts the
 * payment and stores the returned reference in pendingRef. That reference keys a polling effect
 * that ends on APPLIED (receipt via onDone), VOID or a 15-minute timeout. Editing phone or amount
 * clears review, so every send follows a fresh review.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller owns the amount text and only receives digit-filtered values through onAmountChange;
 * all other state is remembered here. onDone is called only from the polling effect, when the
 * status comes back APPLIED.
 */
@Composable
fun MobileTopUpForm(
    store: Store,
    rail: Pesa.Rail,
    onDone: (MoveReceipt) -> Unit,
    currency: String,
    amount: String,
    onAmountChange: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // With several saved payers on this rail, only the first one is used for the pre-fill.
    val saved = store.payers.firstOrNull { it.rail == rail }
    var phone by remember { mutableStateOf(
        // Only the wallet currency pre-fills, from the saved payer for this rail
        // or the account's own number. Any other currency starts empty.
        if (currency == Pesa.walletCurrency)
            (saved?.phone ?: Pesa.localNumber(store.phone)) else ""
    ) }
    // review switches the button from "Review top-up" to Send and shows the summary panel.
    var review by remember { mutableStateOf(false) }
    // sending is true only while the start request runs, which disables Send against double taps.
    var sending by remember { mutableStateOf(false) }
    // pendingRef marks a payment in flight and is the key of the polling effect, so setting it
    // starts polling and clearing it hides the waiting notices.
    var pendingRef by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // slow turns true once polling passes 120 seconds and swaps in the "can take a few minutes"
    // notice.
    var slow by remember { mutableStateOf(false) }
    var prompted by remember { mutableStateOf(false) }
    // Two-step rails: after a send, ask for the confirm code sent by SMS.
    var confirmStep by remember { mutableStateOf(false) }
    var confirmCode by remember { mutableStateOf("") }
    var confirmError by remember { mutableStateOf<String?>(null) }
    var confirming by remember { mutableStateOf(false) }
    // quote stays null while loading, after a failure and for wallet-currency top-ups; for foreign
    // charges it gates both Review and Send.
    var quote by remember { mutableStateOf<Api.AbroadQuote?>(null) }
    var quoteError by remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current

    val walletTopUp = currency == Pesa.walletCurrency
    val abroadCharge = !walletTopUp
    // Parse the phone once for the prompt currency: a local number for the
    // wallet currency, an international one otherwise.
    val local = Pesa.localNumber(phone)
    val intlPrompt = Pesa.internationalPhone(phone, currency)
    val pfmt = Pesa.phoneFormat(currency)
    // A wallet-currency number must pass Pesa.walletPhone; any other currency needs
    // Pesa.internationalPhone to parse it for that currency.
    val phoneError = if (walletTopUp) {
        if (Pesa.walletPhone(phone) == null) Pesa.getPhoneHint() else null
    } else {
        if (intlPrompt == null)
            Sw.t("Enter a %s number, e.g. %s", pfmt.country, pfmt.example) else null
    }
    // If the international parse fails, the raw typed text is shown after the "+".
    val promptShown = if (walletTopUp) Pesa.spaced(local) else "+" + (intlPrompt ?: phone)
    // Separators are dropped, so "1,500" becomes 1500; an empty field or "0" gives null, which
    // disables Review and Send.
    val shillings = amount.filter { c -> c.isDigit() }.toLongOrNull()?.takeIf { it > 0L }

    // A change of currency or amount cancels the running effect, so the 350 ms delay debounces
    // typing and only the value left after a pause is quoted. Clearing quote first keeps an old
    // rate from showing beside a new amount.
    LaunchedEffect(currency, amount) {
        quote = null
        quoteError = null
        val q = shillings ?: return@LaunchedEffect
        if (!abroadCharge) return@LaunchedEffect
        delay(350)
        try {
            quote = store.api.abroadQuote(q, currency, Pesa.walletCurrency, null, true)
        } catch (e: Throwable) {
            // Cancellation is rethrown so a restarted effect is not reported as a rate failure.
            if (e is CancellationException) throw e
            quoteError = e.message ?: "Couldn't get today's rate."
        }
    }

    // Formats an amount in the currency that pays.
    val cur = { n: Double -> Pesa.money(n, currency, showCents = false) }

    // Track the pending top-up to confirmation: poll every 2 s for the first
    // 30 s, then every 5 s, and give up after 15 minutes.
    LaunchedEffect(pendingRef) {
        val ref = pendingRef ?: return@LaunchedEffect
        // charged is the amount captured when pendingRef was set; later amount edits do not
        // restart this effect.
        val charged = shillings ?: return@LaunchedEffect
        slow = false
        val start = System.currentTimeMillis()
        // 900_000 ms is the 15-minute limit.
        while (System.currentTimeMillis() - start < 900_000L) {
            val secs = (System.currentTimeMillis() - start) / 1000
            if (secs >= 120) slow = true
            // Each pass waits before polling: 2 s while under 30 s elapsed, 5 s after that.
            delay(if (secs < 30) 2000 else 5000)
            // A failed or null status check is skipped, and the loop keeps polling until the time
            // limit.
            val st = try { store.api.collectionStatus(ref) } catch (e: Throwable) { null } ?: continue
            when (st.status) {
                "APPLIED" -> {
                    // A wallet-currency payer is saved once the money is applied.
                    if (!abroadCharge) store.rememberPayer(
                        Store.Person(Pesa.spaced(local), local, rail)
                    )
                    // The store is refreshed before newBalance(store) is read for the receipt.
                    store.refresh()
                    pendingRef = null
                    onDone(
                        if (abroadCharge) {
                            // The foreign receipt's headline shows the quoted received amount, or
                            // 0 if the quote has since been cleared.
                            MoveReceipt(
                                "Top-up received",
                                Pesa.money(quote?.received ?: 0.0, showCents = false),
                                listOf(
                                    "Paid from" to "${rail.title} · $promptShown",
                                    "You paid" to cur(charged.toDouble()),
                                    "Reference" to ref,
                                    "New balance" to newBalance(store),
                                ),
                            )
                        } else {
                            // The fee comes out of the charged amount; for example, charging 10000
                            // with a fee f credits 10000 - f.
                            val f = Pesa.topUpFee(charged)
                            MoveReceipt(
                                "Top-up received",
                                Pesa.money(charged - f, showCents = false),
                                listOf(
                                    "Paid from" to "${rail.title} · ${Pesa.spaced(local)}",
                                    Pesa.topUpFeeLabel to Pesa.money(f, showCents = false),
                                    "Reference" to ref,
                                    "New balance" to newBalance(store),
                                ),
                            )
                        }
                    )
                    return@LaunchedEffect
                }
                "VOID" -> {
                    pendingRef = null
                    // The "Nothing was taken" sentence is added only when the server's reason does
                    // not already contain "Nothing was".
                    val reason = st.reason ?: "It wasn't approved in time."
                    error = rail.title + " didn't take the payment. " + reason +
                        (if (reason.contains("Nothing was")) "" else " Nothing was taken from your account.")
                    return@LaunchedEffect
                }
            }
        }
        // Reached only when 15 minutes pass without APPLIED or VOID.
        pendingRef = null
        error = "We stopped waiting. If you approved it, the money arrives in your wallet shortly."
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        V29Input(
            Sw.t("%s number that pays", rail.title), phone, {
                // Typing drops the review panel, so Send needs another tap on
                // "Review top-up".
                phone = it; review = false
            },
            pfmt.example, KeyboardType.Phone,
        )
        // The error appears only once something is typed, so an empty field shows nothing even
        // though Review stays disabled.
        if (phone.isNotEmpty() && phoneError != null) FormError(phoneError)
        // If they chose this rail but the number belongs to a different one,
        // say which rail owns it.
        val known = Pesa.knownRail(local)
        // This rail-mismatch warning applies only to wallet-currency top-ups when
        // Pesa.isTanzania() holds. It is informational and does not disable Review.
        if (known != null && walletTopUp && Pesa.isTanzania() && known != rail) {
            FormError(
                "${Pesa.spaced(local)} looks like a ${known.title} number. ${rail.title} can't send a prompt to it."
            )
        }
        V29Input(
            Sw.t("Amount (%s)", currency), amount, {
                // Digits only, at most 9 of them.
                val digits = it.filter { c -> c.isDigit() }.take(9)
                // Each edit clears review, so the summary and Send have to be reached again with
                // the new amount.
                onAmountChange(digits)
                review = false
            }, "0", KeyboardType.Number,
        )
        Spacer(Modifier.height(10.dp))
        AvailableRow(store)

        if (abroadCharge) {
            // The quote comes from the debounced effect above.
            quote?.let { q ->
                T(
                    Sw.t(
                        "Network fee %s · Rate 1 %s = %s %s · You receive %s",
                        cur(q.fee ?: 0.0),
                        q.currency,
                        rateText(q.rate),
                        q.toCurrency,
                        Pesa.money(q.received, showCents = false),
                    ),
                    size = 12, color = k.inkFaint,
                )
            }
            quoteError?.let { FormError(it) }
        }

        // Without a quote nothing is shown here, and Send stays disabled for a foreign charge.
        if (review && abroadCharge) {
            // Foreign charge: what is paid and what arrives in the wallet, at
            // today's rate.
            quote?.let { quote ->
            val charged = shillings ?: 0L
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp)).background(V29.card)
                    .padding(horizontal = 20.dp, vertical = 6.dp),
            ) {
                V29Row("From", "${rail.title} · $promptShown", false)
                Hairline()
                V29Row("You pay", cur(charged.toDouble()), false)
                Hairline()
                V29Row("Network fee", cur(quote.fee ?: 0.0), false)
                Hairline()
                V29Row(
                    "Rate",
                    "1 ${quote.currency} = ${rateText(quote.rate)} ${quote.toCurrency}",
                    false,
                )
                Hairline()
                V29Row(
                    "You receive",
                    Pesa.money(quote.received, showCents = false), true,
                )
            }
            }
        }

        // The wallet summary shows the fee and the net amount; for example, 5000 with fee f shows
        // f and 5000 - f.
        if (review && walletTopUp) shillings?.let { a ->
            val fee = Pesa.topUpFee(a)
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp)).background(V29.card)
                    .padding(horizontal = 20.dp, vertical = 6.dp),
            ) {
                V29Row("From", "${rail.title} · ${Pesa.spaced(local)}", false)
                Hairline()
                V29Row(Pesa.topUpFeeLabel, Pesa.money(fee, showCents = false), false)
                Hairline()
                V29Row("You receive", Pesa.money(a - fee, showCents = false), true)
            }
        }

        error?.let { FormError(it) }

        val waitingRef = pendingRef
        // The code step needs both flags; once polling clears pendingRef, the step disappears even
        // if no code was entered.
        if (confirmStep && waitingRef != null) {
            T("Enter the code sent to your phone by SMS", 14, FontWeight.Medium)
            V29Input(
                "Code", confirmCode, { v -> confirmCode = v.filter { it.isDigit() }.take(8); confirmError = null },
                "123456", KeyboardType.NumberPassword,
            )
            confirmError?.let { T(it, 13, color = k.inkFaint) }
            PrimaryPill(
                if (confirming) "Checking…" else "Confirm",
                enabled = !confirming && confirmCode.length >= 4,
            ) {
                confirming = true
                confirmError = null
                scope.launch {
                    try {
                        val outcome = store.api.submitPaymentCode(waitingRef, confirmCode)
                        // A good code only closes the code step; the polling effect still decides
                        // whether the top-up completes.
                        if (outcome.ok) confirmStep = false
                        else confirmError = outcome.message.ifEmpty { "Wrong code. Check the SMS and try again." }
                    } catch (e: Throwable) {
                        confirmError = "Interconnect didn't respond. Try again."
                    }
                    confirming = false
                }
            }
        }

        // The approval notice shows while waiting, but not after 120 s or during the code step.
        if (pendingRef != null && !slow && !confirmStep) Notice(
            Icons.Filled.PhoneAndroid,
            "Prompt sent to $promptShown. Unlock that phone and enter your ${rail.title} PIN to approve.",
            k.text,
        )
        if (pendingRef != null && slow)
            Notice(
                Icons.Filled.Schedule,
                rail.title + " can take a few minutes. You can close this: the money arrives in your wallet automatically.",
                k.inkFaint,
            )

        if (!review) {
            PrimaryPill(
                "Review top-up",
                enabled = shillings != null && phoneError == null && (walletTopUp || quote != null),
            ) { review = true; error = null }
        } else {
            // The label follows the flow's stage: waiting on a reference, then sending, otherwise
            // the formatted amount.
            val btn = when {
                pendingRef != null -> if (slow) "Waiting for " + rail.title + " to confirm…"
                                       else "Waiting for your approval…"
                sending -> "Sending prompt…"
                else -> "Send prompt for ${shillings?.let { cur(it.toDouble()) } ?: ""}"
            }
            PrimaryPill(
                btn,
                enabled = shillings != null && phoneError == null && !sending && pendingRef == null &&
                    (walletTopUp || quote != null),
            ) {
                val a = shillings ?: return@PrimaryPill
                // The quote can be cleared between the render and the tap, because the quote
                // effect resets it on every amount or currency change.
                if (abroadCharge && quote == null) {
                    error = "Getting today’s rate. Try again in a moment."
                    return@PrimaryPill
                }
                error = null
                sending = true
                scope.launch {
                    try {
                        // Foreign charges send the international number and the quoted received
                        // amount; wallet top-ups send the local number.
                        val res = if (abroadCharge) store.api.startPaymentAbroad(intlPrompt.orEmpty(), a, rail.server!!, currency, quote?.received ?: 0.0)
                            else store.api.startPayment(local, a, rail.server!!)
                        // This branch must come before the general started branch, which would
                        // otherwise take the two-step case and skip the code entry.
                        if (res.otpRequired && res.reference.isNotEmpty()) {
                            // Two-step rail: the code sent by SMS completes it.
                            confirmStep = true
                            pendingRef = res.reference
                        } else if (res.reference.isNotEmpty()) {
                            // A one-step rail goes straight to polling; only the reference matters
                            // here.
                            confirmStep = false
                            pendingRef = res.reference
                        } else {
                            // Any response without a reference is reported with no
                            // ApiError.
                            error = if (abroadCharge) Pesa.topUpAbroadError(null, rail.title)
                                else Pesa.topUpError(null, rail.title, a)
                        }
                    } catch (e: ApiError) {
                        // Server errors are turned into messages by Pesa, with separate texts for
                        // foreign and wallet top-ups.
                        error = if (abroadCharge) Pesa.topUpAbroadError(e, rail.title)
                            else Pesa.topUpError(e, rail.title, a)
                    } catch (e: Throwable) {
                        error = rail.title + " didn't respond. Please try again."
                    }
                    // sending is reset after every outcome, success or error, so Send re-enables
                    // unless a reference is pending.
                    sending = false
                }
            }
        }
        Notice(
            Icons.Filled.Lock,
            "You'll get a prompt on that phone. Enter your mobile-money PIN there to approve. VelsaRel never asks for your PIN.",
            k.inkFaint,
        )
    }
}
