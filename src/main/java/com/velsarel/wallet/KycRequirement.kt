package com.velsarel.wallet

/** One required document: stable key + bilingual labels. */
data class KycRequirement(val key: String, val kinds: List<String>, val en: String, val sw: String, val done: Boolean) {
    /**
     * Recomputed on every read, so it follows Sw.on without rebuilding.
     */
    val title: String get() = if (Sw.on) sw else en
}
