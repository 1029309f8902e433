/*
 * Enumerates the ticket-flow states, each carrying the data its stage needs, such as the chosen
 * departure and seat.
 */
package com.velsarel.wallet

sealed interface TicketStep {
    data object Search : TicketStep
    data class Departures(val list: List<Departure>) : TicketStep
    data class Seats(val d: Departure, val seats: List<Seat>) : TicketStep
    data class Passenger(val d: Departure, val seat: String?) : TicketStep
    data class Booked(val t: Ticket) : TicketStep
    data class Mine(val list: List<Ticket>) : TicketStep
}
