package com.velsarel.wallet

/**
 * Bills flow pure logic. Amounts are whole units as [Long].
 */
internal object BillRules {

    /**
     * Parse a user-typed amount: digits only (no sign, decimal point, or whitespace), at most
     * 12 digits, and strictly positive. Returns null for anything invalid.
     */
    fun whole(s: String?): Long? {
        s ?: return null
        val t = s.trim()
        // The 12-digit cap keeps values far below Long.MAX_VALUE, so toLongOrNull cannot overflow;
        // surrounding whitespace is trimmed first.
        if (t.isEmpty() || t.length > 12 || !t.all { it in '0'..'9' }) return null
        val v = t.toLongOrNull() ?: return null
        // "000" passes the digit check but is rejected here.
        return if (v > 0) v else null
    }

    /**
     * Quick-amount shortcuts for the amount entry: airtime / other preset denominations kept only
     * when they fall within the biller's [Biller.minAmount]..[Biller.maxAmount] range. A biller
     * whose range fits none yields no chips.
     */
    fun chips(b: Biller): List<Long> {
        val presets = if (b.category == "airtime") {
            listOf(1_000L, 2_000L, 5_000L, 10_000L)
        } else {
            listOf(5_000L, 10_000L, 20_000L, 50_000L)
        }
        // Inclusive bounds: an airtime biller with 2_000..10_000 gets 2_000, 5_000 and 10_000.
        return presets.filter { it in b.minAmount..b.maxAmount }
    }

    /**
     * Group a token into 4-character blocks separated by spaces for display. Works for any length
     * (last group may be short). `grouped("12345678901234567890")` == `"1234 5678 9012 3456 7890"`.
     */
    fun grouped(token: String): String = token.chunked(4).joinToString(" ")
}
