package com.velsarel.wallet

import android.content.Context
import android.content.SharedPreferences

object EmergencyContact {

    /**
     * Validate + normalize a phone number to E.164 country-code format.
     * Returns null when input is empty or not a plausible phone number.
     * Transforms:
     *   "+255 712 345 678"  -> "+255712345678"
     *   "255712345678"      -> "+255712345678"
     *   "0712345678"        -> "+255712345678"
     *   "712345678"         -> "+255712345678"
     */
    fun normalize(raw: String): String? {
        // Keep only digit characters, mapping any script's digits to their ASCII values
        val digits = raw.filter { it.isDigit() }
            .map { Character.getNumericValue(it) }
            .joinToString("")
        val stripped = raw.trim()
        return when {
            // Checked first, so any "+" number of 8 to 15 digits keeps its own country code.
            // Trimming lets leading spaces precede the plus.
            stripped.startsWith("+") && digits.length in 8..15 -> "+" + digits
            digits.length == 12 && digits.startsWith("255") -> "+" + digits
            // "0712345678" loses its leading 0 and gains +255. Ten digits without a leading 0 fall
            // through to null.
            digits.length == 10 && digits.startsWith("0") -> "+255" + digits.drop(1)
            digits.length == 9 -> "+255" + digits
            else -> null
        }
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("ride", 0)

    /**
     * Missing entries come back as empty strings, never null.
     */
    fun load(ctx: Context): Pair<String, String> {
        val p = prefs(ctx)
        return Pair(
            p.getString("emergency.name", "") ?: "",
            p.getString("emergency.phone", "") ?: ""
        )
    }

    /**
     * Stores the phone exactly as given.
     */
    fun save(ctx: Context, name: String, phone: String) {
        prefs(ctx).edit()
            .putString("emergency.name", name)
            .putString("emergency.phone", phone)
            .apply()
    }
}
