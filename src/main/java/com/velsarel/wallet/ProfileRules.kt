package com.velsarel.wallet

// Slots 1–6 index the toys below.
internal object ProfileRules {
    val toys = listOf("Amani", "Jabari", "Mama Neema", "Zuri", "Mzee Baraka", "Pesa")

    // An out-of-range slot falls back to a stable toy derived from the name.
    fun toyIndex(chosen: Int, name: String): Int {
        if (chosen in 1..toys.size) return chosen
        var hash = 0L
        // Masking to 31 bits keeps hash non-negative, so the result below stays in 1..6.
        name.codePoints().forEach { cp -> hash = (hash * 31 + cp) and 0x7fffffffL }
        // For example, "Ab" gives 65*31+98 = 2113, and 2113 % 6 = 1, so slot 2.
        return (hash % toys.size).toInt() + 1
    }

    fun nameError(s: String): String? {
        val t = s.trim()
        return when {
            t.isEmpty() -> "Enter your name"
            t.length > 40 -> "Keep it under 40 characters"
            else -> null
        }
    }

    // Loose TZ mobile check: 10 digits 06/07, or 12 with 2556/2557. Empty is fine.
    fun phoneError(s: String): String? {
        // Spaces, plus signs and dashes are dropped, so "+255 754…" counts as digits only.
        val d = s.filter { it in '0'..'9' }
        if (d.isEmpty()) return null
        val ok = (d.length == 10 && (d.startsWith("06") || d.startsWith("07"))) ||
            (d.length == 12 && (d.startsWith("2556") || d.startsWith("2557")))
        return if (ok) null else "Use a Tanzanian mobile number, e.g. 0754 123 456"
    }

    fun emailError(s: String): String? {
        val t = s.trim()
        if (t.isEmpty()) return null
        return if (Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(t)) null else "Check the email address"
    }

}
