package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Idempotency keys of bookings not yet confirmed, so a repeated request sends the same key. */
private val pendingBookingKeys = ConcurrentHashMap<List<Any?>, String>()

/** Click handler that forwards the captured ticket sheet state to [ticketBookClick]. */
class LiveTicketBookAction(
    val error: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val store: Store,
    val departure: Departure,
    val seat: String,
    val name: MutableState<String>,
    val phone: MutableState<String>,
    val step: MutableState<TicketStep>,
    val scope: CoroutineScope,
    val errorText: MutableState<String?>,
    val busyFlag: MutableState<Boolean>,
) : () -> Any? {
    /**
     * error and errorText, and busy and busyFlag, are separate parameters and are forwarded
     * separately in the class's order.
     */
    override fun invoke(): Any? =
        ticketBookClick(error, busy, store, departure, seat, name, phone, step, scope, errorText, busyFlag)
}

/** Books the ticket: the error cleared and busy set at once, then [ticketBookJob] in [scope]; a failure's message goes to [errorText]. */
internal fun ticketBookClick(
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    store: Store,
    departure: Departure,
    seat: String,
    name: MutableState<String>,
    phone: MutableState<String>,
    step: MutableState<TicketStep>,
    scope: CoroutineScope,
    errorText: MutableState<String?>,
    busyFlag: MutableState<Boolean>,
): Any? {
    error.value = null
    busy.value = true
    val request = listOf(departure.id, seat, name.value.trim(), phone.value.filter { it.isDigit() })
    val key = pendingBookingKeys.getOrPut(request) { UUID.randomUUID().toString() }
    return scope.launch {
        runCatching { ticketBookJob(store, departure, seat, key, name, phone, step) }
            .onSuccess { pendingBookingKeys.remove(request, key) }
            .onFailure { errorText.value = it.message }
        busyFlag.value = false
    }
}
