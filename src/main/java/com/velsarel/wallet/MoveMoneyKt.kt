/*
 * Sends a mobile-money payout, polls its status until it leaves PENDING or 24 checks pass, then
 * reports the outcome. The busy and failure states are reset before the request, and busy is
 * cleared in finally on every path. A VOID status sets an error message, and nothing else happens.
 * Any other status saves the payee, reloads the store and hands a receipt to done.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun runWithdrawal(
    store: Store,
    to: String,
    v: Double,
    rail: Pesa.Rail,
    done: (MoveReceipt) -> Unit,
    fee: Double,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    busy.value = true
    failure.value = null
    try {
        // The amount is truncated to a whole number, so 150.75 is sent as 150.
        val reference = store.api.payout(to, v.toLong(), rail.server!!, store.name.ifEmpty { "VelsaRel customer" })
        var status = "PENDING"
        // There are at most 24 checks 2.5 seconds apart, about 60 seconds in all. A failed status
        // check counts as still pending.
        for (i in 0 until 24) {
            if (status != "PENDING") break
            delay(2500)
            status = runCatching { store.api.payoutStatus(reference) }.getOrDefault("PENDING")
        }
        if (status == "VOID") {
            failure.value = "Mobile money couldn't send this. Nothing left your balance — try again."
            return
        }
        // Remember where it went for next time, then reload the store.
        store.rememberPayoutAccount(
            Store.Person(Pesa.spaced(to), to, rail)
        )
        store.refresh()
        // Any status other than APPLIED or VOID, including running out of checks while still
        // PENDING, gives the "Taking longer" receipt built with stuckRows.
        val arrived = status == "APPLIED"
        done(
            MoveReceipt(
                title = if (arrived) "Withdrawal sent" else "Taking longer than usual",
                amount = Pesa.money(v),
                rows = listOf("To" to "${rail.title} · ${Pesa.spaced(to)}", "Fee" to Pesa.money(fee)) +
                    (if (arrived) listOf("Status" to "Completed") else stuckRows) +
                    listOf("Reference" to reference, "New balance" to newBalance(store)),
            )
        )
    } catch (e: Exception) {
        // Exceptions from the payout, the payee save or the refresh all end up here as the shown
        // error.
        failure.value = e.message
    } finally {
        busy.value = false
    }
}

/** Receipt rows for a send the network hasn't confirmed yet. */
internal val stuckRows = listOf("Status" to "Processing")
