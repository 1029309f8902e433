/*
 * Holds one business account read from JSON, where the companion's parse maps top-level fields and
 * a nested fees object onto the constructor and fills in defaults for absent keys, while money
 * formats amounts in the account's own currency.
 */
package com.velsarel.wallet

import org.json.JSONObject

data class BusinessAccount(
    val id: String, val name: String, val currency: String,
    val balance: Double, val monthCollected: Double?, val monthlyLimit: Double?,
    val verified: Boolean, val verificationSubmitted: Boolean, val ownerPhone: String?,
    val feeMobile: Double, val feeCard: Double, val feeCrypto: Double, val feeShop: Double?,
) {
    companion object {
        /** Parses a business account from its JSON form. */
        fun parse(o: JSONObject): BusinessAccount {
            // A missing fees object becomes empty, so mobile, card and crypto fees fall back to
            // 0.0 and the shop fee to null.
            val fees = o.optJSONObject("fees") ?: JSONObject()
            return BusinessAccount(
                id = o.getString("id"), name = o.optString("name"),
                currency = o.optString("currency", "TZS"),
                balance = o.optDouble("balance", 0.0),
                monthCollected = o.optD("monthCollected"), monthlyLimit = o.optD("monthlyLimit"),
                verified = o.optBoolean("verified"),
                verificationSubmitted = o.optBoolean("verificationSubmitted"),
                ownerPhone = o.optString("ownerPhone").ifEmpty { null },
                feeMobile = fees.optDouble("mobile", 0.0),
                feeCard = fees.optDouble("card", 0.0),
                feeCrypto = fees.optDouble("crypto", 0.0),
                feeShop = fees.optD("shop"),
            )
        }
        /**
         * Gives null for an absent or JSON-null key instead of optDouble's NaN, so nullable fields
         * keep "not given" apart from a number.
         */
        private fun JSONObject.optD(key: String): Double? =
            if (has(key) && !isNull(key)) optDouble(key) else null
    }

    fun money(v: Double) = Pesa.money(v, currency)
}
