/*
 * Holds the result of a bill payment, built from a JSON object through parse. Only reference is
 * required; missing text fields become empty strings, amount becomes 0.0 and currency becomes
 * "TZS".
 */
package com.velsarel.wallet

import org.json.JSONObject

data class BillReceipt(
    val reference: String,
    val status: String,
    val biller: String,
    val account: String,
    val amount: Double,
    val currency: String,
    val token: String?,
    val receipt: String?,
    val reason: String?,
    val needsReview: Boolean,
) {
    companion object {
        /**
         * A missing reference makes getString throw JSONException, and parse does not catch it.
         */
        fun parse(o: JSONObject) = BillReceipt(
            reference = o.getString("reference"),
            status = o.optString("status"),
            biller = o.optString("biller"),
            account = o.optString("account"),
            amount = o.optDouble("amount", 0.0),
            currency = o.optString("currency", "TZS"),
            token = o.s("token"),
            receipt = o.s("receipt"),
            reason = o.s("reason"),
            needsReview = o.optBoolean("needsReview"),
        )
    }
}
