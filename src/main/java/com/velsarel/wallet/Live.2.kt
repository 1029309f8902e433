/*
 * Drives a ticket-buying sheet whose state lives in Compose MutableState holders that the caller
 * passes in. Every network call goes through runWork, which raises the busy flag and clears the
 * old error before launching, then records any failure. Searching fills the departure list, and
 * choosing a departure makes a new ticket id and then moves to either seat selection or passenger
 * entry. Confirming a choice buys the ticket with that id, and invokeIfIdle lets callers drop
 * actions while work is running.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.launch

private fun ticketRoutes(state: MutableState<List<TravelRoute>>) =
    /* getter */ state.value
private fun ticketStep(state: MutableState<TicketStep>) =
    /* getter */ state.value
private fun ticketFrom(state: MutableState<String>) =
    /* getter */ state.value
private fun ticketTo(state: MutableState<String>) =
    /* getter */ state.value
private fun ticketDate(state: MutableState<LocalDate>) =
    /* getter */ state.value
internal fun ticketLabel(state: MutableState<String>) =
    /* getter */ state.value
internal fun ticketHint(state: MutableState<String>) =
    /* getter */ state.value
private fun ticketError(state: MutableState<String?>) =
    /* getter */ state.value
private fun isBusy(state: MutableState<Boolean>) =
    /* getter */ state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    /* setter */ state.value = value
}
private fun ticketId(state: MutableState<String>) =
    /* getter */ state.value
private fun ticketChoice(state: MutableState<Pair<Departure, String>?>) =
    /* getter */ state.value

/** Runs [work]; surfaces any error on the sheet and clears the busy flag. */
private fun runWork(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    work: suspend () -> Unit,
) {
    // These run before the launch, so the sheet shows busy and loses any stale error at once, even
    // before the coroutine starts.
    setBusy(busy, true); setError(error, null)
    scope.launch {
        // Any throwable from the work is caught and its message is stored as the error, and busy
        // is then reset on both paths.
        try { work() } catch (e: Throwable) { setError(error, e.message) }
        setBusy(busy, false)
    }
}

private fun ticketSearch(
    store: Store,
    from: MutableState<String>,
    to: MutableState<String>,
    date: MutableState<java.time.LocalDate>,
    step: MutableState<TicketStep>,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) = runWork(scope, busy, error) {
    // LocalDate.toString gives ISO yyyy-MM-dd form, so the search sends the date in that form.
    val r = store.api.searchTickets(ticketFrom(from), ticketTo(to), ticketDate(date).toString())
    setStep(step, TicketStep.Departures(r))
}

private fun ticketChoose(
    id: MutableState<String>,
    step: MutableState<TicketStep>,
    store: Store,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    d: Departure,
) {
    // A fresh UUID is made for every departure chosen, before branching, so a ticket id exists
    // even when no seat request is made.
    setTicketId(id, java.util.UUID.randomUUID().toString())
    // If seats can't be picked, the sheet moves straight to passenger entry with a null seat,
    // without a network call or the busy flag.
    if (!d.seatSelection) {
        setStep(step, TicketStep.Passenger(d, null))
    } else {
        runWork(scope, busy, error) {
            val seats = store.api.ticketSeats(d.id)
            setStep(step, TicketStep.Seats(d, seats))
        }
    }
}

private fun loadMyTickets(
    store: Store,
    step: MutableState<TicketStep>,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) = runWork(scope, busy, error) {
    setStep(step, TicketStep.Mine(store.api.myTickets()))
}

private fun confirmTicketChoice(
    choice: MutableState<Pair<Departure, String>?>,
    choiceId: MutableState<String>,
    store: Store,
    d: Departure,
    ctx: String?,
    from: MutableState<String>,
    to: MutableState<String>,
    date: MutableState<java.time.LocalDate>,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    setChoice(choice, null)
    // The id is read now, before the launch, so the purchase uses the id current at confirm time
    // even if a later choice replaces it.
    val id = ticketId(choiceId)
    runWork(scope, busy, error) { ticketBuy(store, d, ctx, id, from, to, date) }
}

/** Runs the action unless the sheet is currently busy. */
private fun invokeIfIdle(action: () -> Unit, busy: MutableState<Boolean>) {
    // A call made while busy is dropped, not queued.
    if (!isBusy(busy)) action()
}
