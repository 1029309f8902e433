package com.velsarel.wallet

import java.util.Locale

object BusinessRules {
    /**
     * Each pair is server then title; throws if any network for this currency has no server set.
     */
    fun networksFor(currency: String): List<Pair<String, String>> = Pesa.networks(currency).map { it.server!! to it.title }

    // 2.5 -> "2.5", 2.0 -> "2"
    fun pct(v: Double): String = (if (v == kotlin.math.floor(v)) "${v.toLong()}" else "%.1f".format(Locale.US, v)) + "%"

    // Business monthly-limit progress line; falls back to the received total when no limit is set.
    fun limitLine(b: BusinessAccount, got: Double): String = b.monthlyLimit
        ?.let { Sw.t("This month %s of %s limit until verified", b.money(got), b.money(it)) }
        ?: Sw.t("Received this month: %s", b.money(got))
}
