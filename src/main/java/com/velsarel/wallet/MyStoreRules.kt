package com.velsarel.wallet

/** Pure rules of the shop that are worth unit-testing (no Android deps). */
object MyStoreRules {

    /** What you can do to an order, given its state. */
    fun actions(status: String, method: String, total: Double, refunded: Double): List<String> =
        when (status) {
            "pending"    -> listOf("accept", "decline")
            "confirmed"  -> if (method == "delivery") listOf("ship", "deliver", "cancel")
                            else listOf("deliver", "cancel")
            "on_the_way" -> listOf("deliver", "cancel")
            // A refund is available only if money is left.
            "completed"  -> if (refunded < total) listOf("refund") else emptyList()
            "delivered"  -> listOf("cancel")
            else         -> emptyList() // Nothing to do.
        }

    /** How many orders want a decision. */
    fun toHandle(byStatus: Map<String, Int>): Int =
        listOf("pending", "confirmed", "on_the_way").sumOf { byStatus[it] ?: 0 }

    /** Amount left after refunds, rounded to cents. */
    fun left(total: Double, refunded: Double): Double =
        Math.round((total - refunded) * 100) / 100.0

    /** Public web link to a store. */
    fun storeLink(handle: String): String = "https://shop.example/market/s/$handle"
}
