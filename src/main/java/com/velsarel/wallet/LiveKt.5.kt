/*
 * Builds two Compose text summaries of a journey, with place names and labels passed through Sw.t
 * and times through TicketTime. Summary puts a transport icon beside a left-aligned stack for a
 * Departure. TicketDetails shows a centered stack for a Ticket that ends with the passenger name.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun Summary(
    departure: Departure,
    seat: String?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the exact mode string "ferry" gives the boat icon; any other value, including
        // "Ferry", shows the bus.
        InkIcon(if (departure.mode == "ferry") Icons.Filled.DirectionsBoat else Icons.Filled.DirectionsBus)
        Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            T(Sw.t(departure.from) + " → " + Sw.t(departure.to), 18, FontWeight.Bold)
            T(
                TicketTime.day(departure.departAt) + " · " + TicketTime.time(departure.departAt) + " · " + departure.operator,
                14, FontWeight.SemiBold, K.secondary,
            )
            // A non-null seat fills the "Seat %s" label; a null seat falls back to the class label
            // instead.
            T(seat?.let { Sw.t("Seat %s", it) } ?: Sw.t(departure.klass), 14, color = K.secondary)
        }
    }
}

@Composable
internal fun TicketDetails(ticket: Ticket) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        T(Sw.t(ticket.from) + " → " + Sw.t(ticket.to), 17, FontWeight.Bold)
        T(
            ticket.operator + " · " + (ticket.seat?.let { Sw.t("Seat %s", it) } ?: Sw.t(ticket.klass)),
            14, FontWeight.SemiBold, K.secondary,
        )
        // Only the departure carries a day, so an arrival after midnight shows just its time.
        T(
            Sw.t("Departs %s %s · arrives %s",
                TicketTime.day(ticket.departAt), TicketTime.time(ticket.departAt), TicketTime.time(ticket.arriveAt)),
            14, color = K.secondary, align = TextAlign.Center,
        )
        T(ticket.passengerName, 14, color = K.secondary)
    }
}
