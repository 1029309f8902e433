package com.velsarel.wallet

import java.util.Locale

/**
 * English/Swahili UI strings. The English literals are the keys; [t] looks
 * each one up in the Swahili tables and falls back to the English text itself
 * when there is no entry.
 *
 * Without [forced], Swahili follows the device locale; [forced] overrides it.
 */
object Sw {
    /**
     * Volatile so a change made on one thread is seen when on is read from others.
     */
    @Volatile var forced: Boolean? = null

    val on: Boolean
        get() = forced ?: (Locale.getDefault().language == "sw")

    /** The main table first, then the Android strings, then English itself.
     *  Arguments are formatted in; if formatting fails the unformatted text
     *  is returned. */
    fun t(en: String, vararg args: Any): String {
        // English mode skips both tables, so English output always equals the key.
        val template = if (on) SW_TABLE[en] ?: SW_ANDROID[en] ?: en else en
        // With no arguments nothing is formatted, so a literal % stays as written.
        return if (args.isEmpty()) template
        else runCatching { String.format(Locale.US, template, *args) }.getOrDefault(template)
    }

    val lang: String get() = if (on) "sw" else "en"
}
