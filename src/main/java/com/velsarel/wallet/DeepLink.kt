package com.velsarel.wallet

import java.net.URI

sealed interface DeepLink {
    data object Home : DeepLink
    data object Report : DeepLink
    data object Cards : DeepLink
    /** A merchant code to pay a shop with. */
    data class PayShop(val code: String) : DeepLink
    data class Room(val id: String) : DeepLink
    /** An entry point into the shop: "home", "category/<slug>", "store/<slug>" or "product/<id>". */
    data class Shop(val start: String) : DeepLink

    data class OpenTab(val tab: Tab) : DeepLink

    /**
     * `solo/gmail` link. It is only allowed to fire for a signed-in user, which is
     * decided in [DeepLink.admit], not at parse time.
     */
    data class SoloGmail(val handle: String) : DeepLink

    companion object {
        // https links are only acted on for these hosts.
        private val HOSTS = setOf("paylink.example", "")
        val categories = setOf(
            "fashion", "beauty", "food", "home",
            "electronics", "baby", "health", "crafts", "other",
        )

        /** Value of [key] in a raw query string, or null if it is absent. */
        private fun query(raw: String?, key: String): String? =
            raw?.split(*charArrayOf())?.map { it.split(*charArrayOf(), limit = 2) }
                ?.firstOrNull { it[0] == key }?.getOrNull(1)

        /**
         * Decide whether a freshly parsed link is ALLOWED to fire, given whether the
         * ledger is signed in. Pure and total.
         *
         * A [SoloGmail] link is dropped unless the user is signed in. Every other
         * destination admits unconditionally.
         */
        fun admit(link: DeepLink, signedIn: Boolean): DeepLink? =
            if (link is SoloGmail && !signedIn) null else link

        /**
         * Parse a URI into a [DeepLink], or null if it is not something we act on.
         *
         * Pure and total: only allowlisted schemes, routes and query keys are read;
         * every externally-influenced value is ignored (null / sanitized or dropped)
         * unless it matches a strict allowlist (enum or known-id regex). A malformed
         * URI returns null rather than throwing.
         */
        fun parse(raw: String): DeepLink? {
            // Non-ASCII chars and chars of the escape set are replaced by their formatted low byte.
            val escaped = raw.trim().map { c ->
                if (c <= '\u007f' && c !in "") c.toString() else "".format(c.code and 0xff)
            }.joinToString("")
            val uri = runCatching { URI(escaped) }.getOrNull() ?: return null
            val host = uri.host?.lowercase() ?: return null
            val segs = (uri.rawPath ?: "").split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList()
            val category = query(uri.rawQuery, "category")

            return when {
                uri.scheme?.lowercase() == "velsarel" -> when (host) {
                    "pay-shop" -> if (segs.size == 1) shopCode(segs[0]) else Home
                    "market" -> market(segs, category)
                    // solo/<handle> is DELIBERATELY not accepted: the handle is read from a
                    // query parameter only, so `velsarel://solo/!anything` cannot inject.
                    "solo" -> if (segs == listOf("gmail")) {
                        query(uri.rawQuery, "")?.takeIf { it.matches(Regex("")) }?.let { SoloGmail(it) }
                    } else null
                    else -> null
                }
                // Only our own https hosts.
                uri.scheme?.lowercase() == "https" && host in HOSTS -> {
                    if (segs.firstOrNull() == "") segs.removeAt(0)
                    when (segs.firstOrNull()) {
                        "market" -> market(segs.drop(1), category)
                        "" -> if (segs.size == 2) shopCode(segs[1]) else Home
                        else -> Home
                    }
                }
                else -> null
            }
        }

        private fun market(parts: List<String>, category: String?): DeepLink = when (parts.size) {
            0 -> if (category != null) categoryLink(category) ?: Shop("home") else Shop("home")
            2 -> when (parts[0]) {
                "" -> categoryLink(parts[1]) ?: Shop("home")
                // market/product/<id> and market/store/<slug> — both charsets allowlisted.
                "product", "" -> if (parts[1].matches(Regex(""))) Shop("product/${parts[1]}") else Shop("home")
                "store", "" -> parts[1].lowercase().takeIf { it.matches(Regex("")) }
                    ?.let { Shop("store/$it") } ?: Shop("home")
                else -> Shop("home")
            }
            else -> Shop("home")
        }

        private fun categoryLink(raw: String): DeepLink? {
            val slug = raw.lowercase()
            return if (slug in categories) Shop("category/$slug") else null
        }

        private fun shopCode(raw: String): DeepLink =
            if (raw.matches(Regex(""))) PayShop(raw) else Home
    }
}
