/*
 * Computes the USD credited for a card top-up, and renders a TZS/USD conversion form. When
 * `store.usd` is null, ConvertForm only offers to open a USD account. Otherwise it waits for
 * typing to pause, fetches a quote for the entered amount, shows it in a MoneyCard, and converts
 * after `authorize` runs its callback. A request `key` is shared across these steps and replaced
 * after every change of direction or amount, after a successful conversion and after a 409
 * response. A 409 also bumps `quoteTick`, which makes the quote effect fetch a new quote.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Charged by usdCardCredit against the top-up amount.
 */
const val USD_CARD_FEE_PERCENT = 3.5
const val USD_TRANSFER_MAX = 2_000.0

/** USD credited for a card top-up of [usd], less the card fee, computed in cents. */
fun usdCardCredit(usd: Double): Double {
    val cents = (usd * 100).roundToLong()
    // `usd * 3.5` equals 3.5% of the cents, rounded to whole cents: 10.00 gives 1000 cents and a
    // fee of 35, so 9.65 is credited; 0.10 gives a fee of 0.35, which rounds to 0.
    val fee = (usd * USD_CARD_FEE_PERCENT).roundToLong()
    return (cents - fee) / 100.0
}

/** TZS ↔ USD conversion form; asks for a new quote when the server reports the rate moved (409). */
@Composable
fun ConvertForm(store: Store, authorize: ((() -> Unit) -> Unit), done: (MoveReceipt) -> Unit) {
    val usd = store.usd
    if (usd == null) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            T("Open a USD account to convert between TZS and USD.", 13, color = K.inkFaint)
            OpenUsdRow(store)
        }
        return
    }
    val scope = rememberCoroutineScope()
    var from by remember { mutableStateOf("TZS") }
    var amount by remember { mutableStateOf("") }
    var quote by remember { mutableStateOf<Api.ConvertQuote?>(null) }
    var quoteTick by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    var key by remember { mutableStateOf(UUID.randomUUID().toString()) }

    // Null for blank, non-numeric, zero or negative input, which leaves the quote empty and the
    // button disabled.
    val value = amount.toDoubleOrNull()?.takeIf { it > 0 }
    val other = if (from == "TZS") "USD" else "TZS"
    // The USD account balance when converting from USD; otherwise the store's own balance, shown
    // and checked in TZS.
    val available = if (from == "USD") usd.available else store.available
    // Restarts on every change of direction, amount or `quoteTick`, which cancels the pending run.
    // The quote is cleared first, and the 350 ms delay means only the last edit in a burst of
    // typing reaches the server.
    LaunchedEffect(from, value, quoteTick) {
        quote = null
        if (value == null) return@LaunchedEffect
        delay(350)
        try {
            quote = store.api.convertQuote(from, value)
            failure = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure = e.message
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionLabel("Convert from")
            Segmented(listOf("TZS → USD", "USD → TZS"), if (from == "TZS") 0 else 1,
                onSelect = { from = if (it == 0) "TZS" else "USD"; key = UUID.randomUUID().toString() })
        }
        AmountField("Amount", amount, {
            amount = it
            key = UUID.randomUUID().toString()
        }, from)
        T(Sw.t("Available: %s", ccy(available, from)), 12, color = K.inkFaint)
        // Only a quote that matches the current direction and amount is shown and used.
        val q = quote?.takeIf { value != null && it.from == from && it.amount == value }
        if (q != null) {
            MoneyCard {
                SummaryRow("Amount", ccy(q.amount, q.from))
                SummaryRow(Sw.t("Fee (%s%%)", BigDecimal.valueOf(q.marginPercent).stripTrailingZeros().toPlainString()), ccy(q.fee, q.from))
                SummaryRow("Rate", "1 USD = ${Pesa.grouped(q.rate.roundToLong())} TZS")
                Hairline()
                SummaryRow("You receive", ccy(q.receive, q.to), accent = true)
            }
        }
        // Both values are in the `from` currency, so the check matches the balance shown above.
        val tooMuch = value != null && value > available
        if (tooMuch) FormError(Sw.t("Not enough balance. Available: %s", ccy(available, from)))
        failure?.let { FormError(it) }
        // Enabled only with a quote that matches the current input, no conversion in flight,
        // enough balance and a positive amount to receive.
        AccentButton(
            if (busy) Sw.t("Converting…") else Sw.t("Convert %s", value?.let { ccy(it, from) } ?: ""),
            enabled = q != null && !busy && !tooMuch && q.receive > 0,
        ) {
            // Uses the quote captured when the button is clicked, even if the input changes during
            // authorization.
            val qq = q ?: return@AccentButton
            authorize {
                scope.launch {
                    busy = true; failure = null
                    try {
                        // Sends the quoted amount to receive together with the current key.
                        val (reference, r) = store.api.convert(qq.from, qq.amount, key, qq.receive)
                        // Refreshed before the receipt is shown, so balances already include the
                        // conversion.
                        store.refresh()
                        // A new key, so the next conversion is a separate request.
                        key = UUID.randomUUID().toString()
                        done(MoveReceipt(
                            "Conversion done",
                            ccy(r.receive, r.to),
                            listOf(
                                "Converted" to ccy(r.amount, r.from),
                                Sw.t("Fee (%s%%)", BigDecimal.valueOf(r.marginPercent).stripTrailingZeros().toPlainString()) to ccy(r.fee, r.from),
                                "Rate" to "1 USD = ${Pesa.grouped(r.rate.roundToLong())} TZS",
                                "Reference" to reference,
                            ),
                        ))
                    } catch (err: ApiError) {
                        if (err.status == 409 && store.usd != null) {
                            // The rate moved: new key and a new quote.
                            failure = Sw.t("The rate moved. Check the new amount and try again.")
                            key = UUID.randomUUID().toString()
                            // Restarts the quote effect with the same direction and amount, so a
                            // fresh quote replaces the cleared one.
                            quoteTick++
                        } else {
                            failure = err.message
                        }
                    } finally {
                        // Runs on success, on API errors and on any other exception, so the button
                        // never stays stuck on "Converting…".
                        busy = false
                    }
                }
            }
        }
    }
}

/** Local display format for conversion amounts. */
internal fun ccy(amount: Double, currency: String) = Pesa.money(amount, currency, true, false)

/** The figures of a quote or a payment, on a card. */
@Composable
fun MoneyCard(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().kitCard().padding(horizontal = 16.dp, vertical = 10.dp), content = content)
