package com.velsarel.wallet

// The order timeline a buyer sees, per method. Delivery passes through on_the_way;
// other methods skip it.
object OrderRules {
    /**
     * Order matters: reached compares indexes, so status delivered (3) counts confirmed (1) as
     * reached.
     */
    val steps = listOf("pending", "confirmed", "on_the_way", "delivered", "completed")

    fun canCancel(status: String) = status == "pending"
    fun canConfirm(status: String) = status in setOf("confirmed", "on_the_way", "delivered")

    /**
     * Any method but "delivery" gets four steps, without on_the_way.
     */
    fun timeline(method: String) = steps.filter { !(it == "on_the_way" && method != "delivery") }

    /** True when [step] was recorded in [events], or is at or before the order's [status]. */
    fun reached(status: String, step: String, events: Set<String>) =
        step in events || step == status || steps.indexOf(status) >= steps.indexOf(step) && steps.indexOf(status) >= 0
}
