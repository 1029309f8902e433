package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/** Click handler that forwards the captured ticket sheet state to [ticketBookClick]. */
class LiveTicketBookLambda(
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
    return scope.launch {
        runCatching { ticketBookJob(store, departure, seat, UUID.randomUUID().toString(), name, phone, step) }
            .onFailure { errorText.value = it.message }
        busyFlag.value = false
    }
}
