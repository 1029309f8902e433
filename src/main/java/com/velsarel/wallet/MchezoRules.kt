/*
 * Pure helpers for splitting a total into equal shares, capping share counts, normalising phone
 * digits for WhatsApp links and summarising a circle's state.
 */
package com.velsarel.wallet

// Pure Mchezo rules
object MchezoRules {
    const val MIN_PACKET = 500L
    /**
     * Shares below 1 count as 1, and the division rounds down, so 1000 over 3 gives 333.
     */
    fun share(total: Long, shares: Int): Long = total / shares.coerceAtLeast(1)
    /**
     * This is the remainder of the same split, so 1000 over 3 leaves 1.
     */
    fun leftover(total: Long, shares: Int): Long = total % shares.coerceAtLeast(1)
    /**
     * The cap is never below 2, so 5 joined allows 4 shares and 2 joined still allows 2.
     */
    fun maxShares(joined: Int): Int = maxOf(2, joined - 1)

    // Normalised WhatsApp digits from a raw number.
    fun waDigits(raw: String): String {
        var d = raw.filter { it in '0'..'9' }
        // A leading plus keeps all digits as typed.
        if (raw.trim().startsWith("+")) return d
        // A 00 prefix is dropped, and a 10-digit number starting with 0 takes 255 in its place, so
        // 0712345678 becomes 255712345678.
        if (d.startsWith("00")) d = d.drop(2)
        else if (d.startsWith("0") && d.length == 10) d = "255" + d.drop(1)
        return d
    }

    // One-line status summary for a circle, depending on its lifecycle state.
    fun subtitle(c: Circle): String = when (c.status) {
        "forming" -> if (c.you.status == "invited")
            Sw.t("You're invited · %s %s", c.money(c.amount), c.frequencyText.lowercase())
        else Sw.t("Gathering members · %d so far", c.members.size)
        "active" -> Sw.t("Round %d of %d", c.round, c.rounds) + " · " +
            (if (c.you.paidThisRound) Sw.t("you've paid") else Sw.t("you owe %s", c.money(c.amount)))
        "completed" -> Sw.t("Completed · everyone received the pot")
        else -> Sw.t("Cancelled")
    }
}
