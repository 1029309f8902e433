/*
 * Holds one market booking decoded from a server JSON object and derives display and state values
 * from it. The companion parse builds the nested dispute and consult records first, then passes
 * them with the flat fields into the constructor. Public id is the only field read with getString,
 * which throws when it is absent; the rest use opt reads with defaults. Derived values are
 * getters, so they are recomputed on every read.
 */
package com.velsarel.wallet

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.floor

import org.json.JSONObject

/** One market booking as parsed from the server. */
data class MarketBooking(
    val publicId: String,
    val title: String,
    val category: String,
    val qty: Double,
    val amount: Double,
    val currency: String,
    val start: String?,
    val end: String?,
    val note: String?,
    val status: String,
    val createdAt: String,
    val businessName: String,
    val businessPhone: String?,
    val customerName: String?,
    val customerPhone: String?,
    val releaseAt: String?,
    /** When the booking was closed (ISO offset date-time). */
    val closedAt: String?,
    /** The amount already handed back. */
    val refunded: Double,
    /** A complaint raised on this booking, if any. */
    val dispute: MarketDispute?,
    val kind: String?,
    val consult: MarketConsult?,
) {
    fun money(v: Double): String = Pesa.money(v, currency)

    /** What could still be refunded: amount less what went back, to two decimals. */
    val refundable: Double get() = Math.round((amount - refunded) * 100) / 100.0

    /** A complaint is present and not yet resolved. */
    val disputed: Boolean get() = dispute != null && dispute.status != "resolved"

    /**
     * Only requested and accepted count as open; declined, cancelled, completed, refunded and any
     * unknown status do not.
     */
    val open: Boolean get() = status == "requested" || status == "accepted"

    /** Completed and closed less than 30 days before [now]. */
    fun recent(now: Instant = Instant.now()): Boolean {
        // Only completed bookings qualify, and a missing closedAt also yields false.
        if (status != "completed") return false
        val closed = closedAt ?: return false
        // A malformed timestamp makes parse throw, and runCatching turns that into false.
        return runCatching {
            // toDays truncates, so 29 days 23 hours gives 29 and counts, while exactly 30 days
            // does not; a closedAt after now gives a negative count, which also counts.
            Duration.between(OffsetDateTime.parse(closed).toInstant(), now).toDays() < 30
        }.getOrDefault(false)
    }

    /**
     * An unrecognised status is passed on as its raw string instead of a fixed phrase.
     */
    val statusText: String get() = Sw.t(when (status) {
        "requested" -> "Waiting for the business"
        "accepted" -> "Accepted"
        "declined" -> "Declined, money returned"
        "cancelled" -> "Cancelled, money returned"
        "completed" -> "Done, paid"
        "refunded" -> "Refunded"
        else -> status
    })

    /**
     * The first matching case wins: a start and end range, then a farm quantity, then the creation
     * date.
     */
    val whenLine: String get() = when {
        // When BookingTime.span gives null, both days are joined with an arrow instead.
        start != null && end != null -> BookingTime.span(start, end) ?: "${Market.day(start)} → ${Market.day(end)}"
        // A whole quantity drops its decimal, so 2.0 shows as 2, while 2.5 stays 2.5.
        category == "farm" -> Sw.t("%s kg", if (qty == floor(qty)) qty.toLong().toString() else qty.toString())
        else -> runCatching {
            // An unparseable createdAt gives an empty line rather than an exception.
            OffsetDateTime.parse(createdAt).format(DateTimeFormatter.ofPattern("d MMM yyyy"))
        }.getOrDefault("")
    }

    companion object {
        fun parse(o: JSONObject): MarketBooking {
            // Dispute and consult stay null when their key is absent or not an object.
            val dispute = o.optJSONObject("dispute")?.let { d ->
                MarketDispute(
                    d.optString("reason"),
                    d.optString("status"),
                    d.optString("opened_at"),
                    d.optString("respond_by"),
                    d.optJSONArray("messages").objects().map {
                        DisputeMessage(it.optString("by"), it.optString("text"), it.optString("at"))
                    },
                    d.s("outcome"),
                )
            }
            val consult = o.optJSONObject("consult")?.let { c ->
                MarketConsult(
                    c.optString("outcome"),
                    c.optString("advice"),
                    c.optJSONArray("medicines").objects().map {
                        Medicine(it.optString("name"), it.optString("dose"), it.optString("duration"))
                    },
                    c.s("facility"),
                    c.optString("issued_at"),
                    c.optString("issued_by"),
                    c.optJSONObject("license")?.let { it.s("number") },
                )
            }
            // Arguments are positional, so reordering same-typed constructor parameters would
            // silently swap values; qty defaults to 1.0, amount and refunded to 0.0, and currency
            // to TZS.
            return MarketBooking(
                o.getString("public_id"), o.optString("title"), o.optString("category"),
                o.optDouble("qty", 1.0), o.optDouble("amount", 0.0), o.optString("currency", "TZS"),
                o.s("start"), o.s("end"), o.s("note"),
                o.optString("status"), o.optString("created_at"), o.optString("business_name"),
                o.s("business_phone"), o.s("customer_name"),
                o.s("customer_phone"), o.s("release_at"),
                o.s("closed_at"), o.optDouble("refunded", 0.0),
                dispute, o.s("kind"), consult,
            )
        }
    }
}
