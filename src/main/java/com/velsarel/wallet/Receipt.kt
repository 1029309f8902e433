/*
 * Builds the confirmation text for a payment: the sms property chooses a pending-request or a paid
 * wording by kind, and formats every amount through formatMoney.
 */
package com.velsarel.wallet

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A transaction confirmation, rendered as an SMS-style message. */
data class Receipt(
    val kind: PayKind,
    val code: String,
    val amount: Double,
    val total: Double,
    val counterparty: String,
    val extra: List<Pair<String, String>>,
    val currency: String = "TZS",
) {
    /**
     * TZS amounts go through Pesa.money, and any other currency code is passed to ccy along with
     * that code.
     */
    private fun formatMoney(v: Double): String =
        if (currency == "TZS") Pesa.money(v) else ccy(v, currency)

    val sms: String
        get() {
            // Read once so the date and time in one message come from the same instant; each read
            // of sms takes a new one.
            val now = LocalDateTime.now()
            // Every kind other than SEND gets the request wording, which leaves out the total and
            // the time.
            return if (kind != PayKind.SEND) {
                "$code Request for ${formatMoney(amount)} sent to $counterparty. Waiting for them to approve."
            } else {
                "$code Confirmed. ${formatMoney(amount)} paid to $counterparty on " +
                    "${now.format(DateTimeFormatter.ofPattern("dd/MM/yy"))} at " +
                    "${now.format(DateTimeFormatter.ofPattern("HH:mm"))}. " +
                    "Total incl. fees ${formatMoney(total)}."
            }
        }
}
