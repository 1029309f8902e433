package com.velsarel.wallet

object PotRules {
    const val MINIMUM = 500L
    /**
     * Every code here needs its own branch in label, else it displays as "Other".
     */
    val occasions = listOf(
        "birthday", "wedding", "baby",
        "send_off", "graduation", "funeral", "gift", "other"
    )

    /**
     * Unknown codes also fall back to "Other".
     */
    fun label(o: String) = when (o) {
        "birthday" -> "Birthday"
        "wedding" -> "Wedding"
        "baby" -> "New baby"
        "send_off" -> "Send-off"
        "graduation" -> "Graduation"
        "funeral" -> "Funeral"
        "gift" -> "Gift"
        else -> "Other"
    }

    /** A 2.5% fee, rounded up. */
    fun fee(amount: Long): Long = Math.ceil(amount * 0.025).toLong()

    /** The pot id found inside a link, or null if there is none. */
    fun id(fromLink: String): String? =
        Regex("""bln_[0-9a-f-]{36}""").find(fromLink.trim())?.value
}
