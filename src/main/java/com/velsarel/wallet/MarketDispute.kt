package com.velsarel.wallet

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

/** A dispute a customer has opened on an order. */
data class MarketDispute(
    /** not_done | not_as_described | overcharged | other */
    val reason: String,
    val status: String,         // e.g. open, answered
    val openedAt: String,       // ISO-8601 with offset
    val respondBy: String,
    val messages: List<DisputeMessage>,
    /** Set once closed: refunded | partly_refunded | closed | withdrawn. */
    val outcome: String?,
) {
    /**
     * An unlisted reason code falls back to the raw code itself.
     */
    val reasonText: String
        get() = Sw.t(
            reasons.firstOrNull { it.first == reason }?.second ?: reason
        )

    /**
     * A null or unlisted outcome shows "Closed".
     */
    val outcomeText: String
        get() = Sw.t(
            mapOf(
                "refunded" to "Refunded in full",
                "partly_refunded" to "Partly refunded",
                "closed" to "Closed in the business's favour",
                "withdrawn" to "Withdrawn",
            )[outcome.orEmpty()] ?: "Closed"
        )

    /** True once the business has answered, or once an open dispute is at least three
     *  days old. An unparseable opening time counts as not yet escalatable. */
    fun customerMayEscalate(now: Instant = Instant.now()): Boolean =
        status == "answered" || (status == "open" &&
            runCatching {
                // Text without an offset fails to parse here, and runCatching turns that into
                // false.
                val opened = OffsetDateTime.parse(openedAt).toInstant()
                // toDays truncates, so 2 days 23 hours counts as 2 and does not escalate; an
                // opening time in the future gives a negative count.
                Duration.between(opened, now).toDays() >= 3
            }.getOrDefault(false))

    companion object {
        /** The dispute-opening reasons, as code and label pairs. */
        val reasons: List<Pair<String, String>> = listOf(
            "not_done" to "Not done or no-show",
            "not_as_described" to "Not as described",
            "overcharged" to "Charged too much",
            "other" to "Something else",
        )
    }
}
