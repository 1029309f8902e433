/*
 * Wraps the wallet's ticket endpoints as Api extensions: list routes, search departures, list
 * seats, book, and read a booking's or the user's tickets. Each one sends a request through call
 * and maps the returned JSON into the app's types. Seats and bookings both take a departure id
 * from search results. A booking, a status lookup and the user's ticket list all parse through
 * Ticket.parse.
 */
package com.velsarel.wallet

import org.json.JSONObject

/** ───── Tickets ───── */

suspend fun Api.ticketRoutes(): List<TravelRoute> =
    call("GET", "api/v1/tickets").optJSONArray("routes").objects().map {
        // getString makes a missing id throw, while the optString fields fall back to empty
        // strings.
        TravelRoute(it.getString("id"), it.optString("from"), it.optString("to"), it.optString("mode"))
    }

/**
 * The three search values go out as query parameters built from the map.
 */
suspend fun Api.searchTickets(from: String, to: String, date: String): List<Departure> =
    call("GET", "api/v1/tickets/search", mapOf("from" to from, "to" to to, "date" to date))
        .optJSONArray("departures").objects().map {
            Departure(
                it.getString("id"),
                it.optString("mode"),
                it.optString("from"),
                it.optString("to"),
                it.optString("operator"),
                it.optString("departAt"),
                it.optString("arriveAt"),
                it.optLong("price"),
                it.optString("currency", "TZS"),
                it.optInt("seatsLeft"),
                it.optString("class"),
                it.optBoolean("seatSelection")
            )
        }

suspend fun Api.ticketSeats(departure: String): List<Seat> =
    call("GET", "api/v1/tickets/seats", mapOf("departure" to departure))
        .optJSONArray("seats").objects().map {
            Seat(it.getString("number"), it.optBoolean("taken"))
        }

suspend fun Api.bookTicket(departure: String, seat: String?, name: String, phone: String, key: String): Ticket {
    // The seat is only sent when the departure allows seat selection and one was picked.
    val body = JSONObject().put("departureId", departure)
        .put("passenger", JSONObject().put("name", name).put("phone", phone))
        .put("idempotencyKey", key)
        .apply { if (seat != null) put("seat", seat) }
    // The JSON body is passed by name, and the reply becomes one Ticket.
    return Ticket.parse(call("POST", "api/v1/tickets/book", body = body))
}

suspend fun Api.ticketStatus(ref: String): Ticket =
    Ticket.parse(call("GET", "api/v1/tickets/status", mapOf("ref" to ref)))

suspend fun Api.myTickets(): List<Ticket> =
    call("GET", "api/v1/tickets/mine").optJSONArray("tickets").objects().map(Ticket::parse)
