package com.velsarel.wallet

/** Pure rules for importing scanned items, kept free of Compose. */
object ImportRules {
    const val MAX_STOCK = 10_000
    const val BATCH = 20

    /** Prefill the price: the item's own price first, then its source price. */
    fun prefill(i: ScanItem): String {
        // A whole-number price drops its fraction, so 1500.0 fills as "1500" while 12.5 stays
        // "12.5".
        i.price?.let { d -> return if (d == kotlin.math.floor(d)) d.toLong().toString() else d.toString() }
        // Only a source price starting with "? " is used, with thousands commas stripped: "?
        // 1,200" becomes "1200". Any other source price leaves the field empty.
        return if (i.sourcePrice.startsWith("? ")) i.sourcePrice.drop(2).replace(",", "") else ""
    }

    /** New rows for the items, all selected, prefilled. */
    fun rows(items: List<ScanItem>): List<NewRow> =
        items.map { NewRow(it, true, prefill(it)) }

    /** The item's offer price, or null when it isn't below the row's regular price. */
    fun offerFor(r: NewRow): Double? {
        // A regular price that doesn't parse counts as 0, so any offer of 0 or more is dropped.
        val regular = r.tzs.toDoubleOrNull() ?: 0.0
        val offer = r.item.offerPrice
        return offer?.takeIf { it < regular }
    }

    /** Integer within the stock band (1..MAX_STOCK). */
    fun stockOk(s: String): Boolean = s.toIntOrNull()?.let { it in 1..MAX_STOCK } == true

    // Domain verification: txt()/meta() give the DNS TXT record value and the
    // <head> meta tag; domain() drops a leading "www.".
    fun txt(code: String) = "velsarel-verify=$code"
    fun meta(code: String) = """<meta name="velsarel-verify" content="$code">"""
    fun domain(host: String) = host.removePrefix("www.")
}
