package com.velsarel.wallet

import androidx.compose.runtime.MutableState

/** Books the seat, refreshes the store, then moves to the booked step. */
internal suspend fun ticketBookJob(
    store: Store,
    departure: Departure,
    seat: String,
    k: String,
    name: MutableState<String>,
    phone: MutableState<String>,
    step: MutableState<TicketStep>,
) {
    // Failures are not caught here, so step and refresh are skipped.
    val t = store.api.bookTicket(
        departure.id, seat, name.value.trim(), phone.value.filter { it.isDigit() }, k,
    )
    store.refresh()
    // Set last, after booking and refresh both complete.
    step.value = TicketStep.Booked(t)
}
