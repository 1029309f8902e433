package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
