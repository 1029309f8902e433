/*
 * Renders a card top-up form that previews the credit for a typed amount and, on confirmation,
 * asks the server to start a card payment and opens the returned payment page. The rate comes from
 * Pesa.tzsPerUsd for dollar cards, or is fetched from store.api for other currencies. Starting a
 * payment stores its reference in waitingFor, which starts a polling effect. That effect ends by
 * calling done with a receipt, or by setting failure once the payment is voided or polling times
 * out.
 */
package com.velsarel.wallet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.floor

@Composable
fun CardTopUpForm(store: Store, done: (MoveReceipt) -> Unit, charge: String = "USD") {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("20") }
    var sending by remember { mutableStateOf(false) }
    var waitingFor by remember { mutableStateOf<String?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var intoUsd by remember { mutableStateOf(false) }
    var serverCredit by remember { mutableStateOf<Double?>(null) }

    // Null for anything that isn't a positive number, such as "0", "" or "1.2.3".
    val value = amount.toDoubleOrNull()?.takeIf { it > 0.0 }
    val dollars = charge == "USD"
    // The charge parameter must be USD, EUR or GBP, because getValue throws for any other key.
    val sym = mapOf("USD" to "$", "EUR" to "€", "GBP" to "£").getValue(charge)
    // Swaps the dollar sign in the shared amount message for the card currency's symbol.
    val amountError = Pesa.CardTopUp.amountError(value)?.replace("$", sym)

    var perUnit by remember { mutableStateOf<Double?>(null) }
    // Keyed on charge, so the rate is fetched again if the currency changes. It stays null until
    // the fetch returns, and until then the form shows the rate error.
    LaunchedEffect(charge) {
        if (!dollars) {
            perUnit = store.api.cardTopUpRates()[charge]
        }
    }
    // For dollar cards the 3.5% card fee comes off the rate.
    val rate = if (dollars) Pesa.tzsPerUsd?.let { it * 0.965 } else perUnit
    // For a non-dollar card, paying 20 at a rate of 2950.5 gives floor(59010.0) = 59010.
    val credit = if (value != null && amountError == null) {
        if (dollars) Pesa.tzsPerUsd?.let { t -> Pesa.CardTopUp.credit(value, t) }
        else perUnit?.let { r -> floor(value * r) }
    } else null
    val usdCredit = if (dollars && value != null && amountError == null) usdCardCredit(value) else null
    // Whether the button can be used depends on which target is selected, since each target has
    // its own credit.
    val ready = if (intoUsd) usdCredit != null else credit != null

    // Polls the pending card payment every 5 s until it is applied or voided, for up to 360 tries.
    LaunchedEffect(waitingFor) {
        // Setting waitingFor back to null restarts this effect, which then exits at once. 360
        // tries at 5 s each gives about 30 minutes of polling.
        val ref = waitingFor ?: return@LaunchedEffect
        repeat(360) {
            delay(5000)
            // A failed status call counts as still pending, so a network error doesn't end
            // polling.
            val status = runCatching { store.api.collectionStatus(ref).status }.getOrNull()
            if (status == "APPLIED") {
                // Refreshes first so that store.usd and newBalance show the credited balance on
                // the receipt.
                store.refresh()
                waitingFor = null
                // intoUsd can't change while waitingFor is set, so this still matches the target
                // that was paid for.
                if (intoUsd) {
                    done(MoveReceipt(
                        "Top-up received",
                        Pesa.money(serverCredit ?: usdCredit ?: 0.0, "USD", true),
                        listOf(
                            "Paid by card" to "USD ${"%.2f".format(value)}",
                            "Reference" to ref,
                            "New balance" to (store.usd?.let { Pesa.money(it.balance, "USD", true) } ?: "—"),
                        )
                    ))
                } else {
                    done(MoveReceipt(
                        "Top-up received",
                        Pesa.money(credit ?: 0.0),
                        listOf(
                            "Paid by card" to "$charge ${"%.2f".format(value)}",
                            "Reference" to ref,
                            "New balance" to newBalance(store),
                        )
                    ))
                }
                // Returning stops the remaining tries once a final status has been handled.
                return@LaunchedEffect
            }
            if (status == "VOID") {
                waitingFor = null
                failure = "The card payment didn't go through. Nothing was charged."
                return@LaunchedEffect
            }
        }
        // Reached only when all tries pass without an APPLIED or VOID status.
        waitingFor = null
        failure = "We stopped waiting. If you paid, the money arrives in your wallet shortly."
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The target choice is offered only for dollar cards, and only when a USD account exists.
        if (dollars && store.usd != null) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionLabel("Add to")
                Segmented(listOf(Pesa.walletCurrency, "USD"), if (intoUsd) 1 else 0) {
                    // The target can't change while a payment is pending.
                    if (waitingFor == null) intoUsd = it == 1
                }
            }
        }

        // Keeps only digits and dots, up to 8 characters. Text with several dots still gets
        // through here but then parses to a null value.
        V29Input("Amount ($charge)", amount,
            { amount = it.filter { c -> c.isDigit() || c == '.' }.take(8) },
            "0", KeyboardType.Decimal)
        Spacer(Modifier.height(10.dp))
        AvailableRow(store)

        // The error stays hidden while the field is empty.
        if (amount.isNotEmpty() && amountError != null) {
            FormError(amountError)
        }

        if (intoUsd) {
            if (usdCredit != null && value != null) {
                MoneyCard {
                    SummaryRow("You pay by card", "$" + "%.2f".format(value))
                    // The fee is shown as what was paid minus what the USD account receives.
                    SummaryRow("Card fee (3.5%)", Pesa.money(value - usdCredit, "USD", true))
                    Hairline()
                    SummaryRow("Your USD account gets", Pesa.money(usdCredit, "USD", true))
                }
            }
        } else if (credit != null && value != null && rate != null) {
            MoneyCard {
                SummaryRow("You pay by card", sym + "%.2f".format(value))
                SummaryRow("Rate",
                    "1 $charge = ${Pesa.grouped(Math.round(rate))} ${Pesa.walletCurrency}")
                Hairline()
                SummaryRow("Your wallet gets", Pesa.money(credit))
            }
        } else if (rate == null) {
            // Shown only for the wallet target, whenever no rate is known yet.
            FormError("Card top-ups need today's exchange rate. Check your connection and try again.")
        }

        failure?.let { FormError(it) }

        // The button is disabled while a request is in flight or a payment is pending.
        PrimaryPill(
            if (waitingFor != null) "Waiting for your card payment…"
            else if (!sending) "Pay ${value?.let { sym + "%.2f".format(it) } ?: ""} by card"
            else "Opening secure payment…",
            ready && !sending && waitingFor == null
        ) {
            // Captures the amount when the button is clicked, so later edits don't change the
            // request.
            val pay = value
            if (pay != null) {
                scope.launch {
                    sending = true
                    failure = null
                    val r = try {
                        store.api.startUsdCardTopUp(pay, charge, intoUsd)
                    } catch (e: Exception) { null }
                    sending = false
                    if (r != null) {
                        // A reply without a quote leaves serverCredit null, so the receipt falls
                        // back to usdCredit.
                        if (intoUsd) serverCredit = r.receive
                        // Setting the reference starts the polling effect above.
                        waitingFor = r.reference
                        // Opens the payment page outside the app. Polling runs in the meantime.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.redirectUrl)))
                    } else {
                        failure = "Couldn't open card payment."
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Filled.Lock, null, Modifier.size(12.dp).padding(top = 2.dp), K.inkFaint)
            T("You'll pay on Stripe's secure page. Your card details never reach VelsaRel. Includes a 3.5% card fee.",
                12, color = K.inkFaint)
        }
    }
}
