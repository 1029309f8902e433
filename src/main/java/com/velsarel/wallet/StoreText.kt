package com.velsarel.wallet

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Human words for the business mode, so it reads in a shop's own language
 *  instead of the API's terms. */
object StoreText {
    /**
     * Each label goes through Sw.t, so an unknown status code is looked up as a key itself and is
     * shown raw when it has no entry.
     */
    fun status(s: String) = Sw.t(when (s) {
        "pending" -> "New"; "confirmed" -> "Accepted"; "on_the_way" -> "On the way"
        "delivered" -> "Delivered"; "completed" -> "Completed"; "cancelled" -> "Cancelled"
        "declined" -> "Declined"; "refunded" -> "Refunded"; "failed" -> "Failed"
        "payment_review" -> "Payment check"; else -> s
    })

    fun product(s: String) = Sw.t(when (s) {
        "active" -> "On sale"; "draft" -> "Draft"; "archived" -> "Archived"; else -> s
    })

    /**
     * An unknown action is shown as its raw code, while effect gives empty text for it.
     */
    fun action(a: String) = Sw.t(when (a) {
        "accept" -> "Accept"
        "decline" -> "Decline"
        "ship" -> "Mark on the way"
        "deliver" -> "Mark delivered"
        "cancel" -> "Cancel order"
        "refund" -> "Refund"
        else -> a
    })

    /** What each action does to the money; the amount is passed in as `%s`. */
    fun effect(a: String, m: String): String = when (a) {
        "accept" -> Sw.t("You'll prepare this order. %s stays on hold until the buyer has it.", m)
        "decline" -> Sw.t("Buyer gets %s back. The items go back into stock.", m)
        "ship" -> Sw.t("The buyer sees it's on the way. %s stays on hold.", m)
        "deliver" -> Sw.t("The buyer has 3 days to report a problem, then %s comes to your balance, less the VelsaRel fee.", m)
        "cancel" -> Sw.t("Buyer gets %s back.", m)
        "refund" -> Sw.t("Buyer gets %s back, paid from your balance. The VelsaRel fee isn't returned.", m)
        else -> ""
    }

    /** The store's state as plain words rather than "active" / "suspended". */
    fun badge(status: String) = when (status) {
        "active" -> "Live"
        "suspended" -> "Suspended by VelsaRel"
        else -> "Not published"
    }

    /** "4 Jun, 08:38" from an ISO timestamp, in the phone's zone. Null when
     *  there is none or it can't be parsed. */
    fun whenText(iso: String?): String? = iso?.let {
        runCatching {
            // The string must carry an offset; text without one fails to parse and gives null.
            OffsetDateTime.parse(it)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMM, HH:mm"))
        }.getOrNull()
    }
}
