/*
 * Turns a JSON object describing a savings circle into immutable data classes: parse reads the
 * top-level fields, the caller's own standing under "you" with an optional "inYourCurrency" block,
 * and the "members" and "payouts" arrays. Optional fields fall back to defaults such as "TZS" for
 * currency and 0.0 for pot. The instance helpers format amounts through Pesa and translate the
 * frequency label through Sw for display.
 */
package com.velsarel.wallet

import org.json.JSONObject

data class Circle(
    val id: String, val name: String, val currency: String, val amount: Double,
    val frequency: String, val status: String, val round: Int, val rounds: Int, val pot: Double,
    val nextDueAt: String?, val recipient: String?,
    val you: You, val members: List<Member>, val payouts: List<Payout>,
    val deposit: Double?
) {
    data class Fx(val currency: String, val perRound: Double, val pot: Double)
    data class You(val isOwner: Boolean, val status: String, val autopay: Boolean, val paidThisRound: Boolean,
                   val payoutRound: Int?, val received: Boolean, val autopayLocked: Boolean, val depositUsed: Boolean, val inDebt: Boolean, val fx: Fx?)
    /**
     * Non-letters are dropped before mapping, and a null country yields an empty flag; for
     * example, "tz" becomes the symbols at 0x1F1E6+19 and 0x1F1E6+25.
     */
    data class Member(val name: String, val phoneHint: String, val status: String, val isOwner: Boolean, val isYou: Boolean,
                      val payoutRound: Int?, val paidThisRound: Boolean, val received: Boolean,
                      val memberId: String?, val late: Boolean, val currency: String?, val country: String?) {
        // Country code turned into regional indicator symbols (flag emoji)
        val flag get() = (country ?: "").uppercase().filter { it in 'A'..'Z' }
            .map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }
    data class Payout(val round: Int, val to: String)

    fun money(v: Double) = Pesa.money(v, currency, false, false)
    /**
     * Unlike money, takes an explicit currency code, passes true as Pesa.money's third argument
     * and prefixes an approximately-equal sign.
     */
    fun approx(v: Double, cur: String) = "\u2248 " + Pesa.money(v, cur, true, false)
    /**
     * A frequency outside the three keys is shown raw, so "daily" stays "daily"; the map is
     * rebuilt on every read.
     */
    val frequencyText get() = mapOf("weekly" to Sw.t("Weekly"), "biweekly" to Sw.t("Every 2 weeks"), "monthly" to Sw.t("Monthly"))[frequency] ?: frequency

    companion object {
        /**
         * Fields read with getString, getDouble or getInt are required and throw JSONException
         * when missing; deposit is null when the key is absent or JSON null, kept apart from 0.0.
         */
        fun parse(o: JSONObject): Circle {
            val y = o.getJSONObject("you")
            // When "inYourCurrency" is absent, fx stays null; when present, all three of its
            // fields are required.
            val fxJ = y.optJSONObject("inYourCurrency")
            val fx = fxJ?.let { Fx(it.getString("currency"), it.getDouble("perRound"), it.getDouble("pot")) }
            return Circle(
                o.getString("id"), o.getString("name"), o.optString("currency", "TZS"), o.getDouble("amount"),
                o.optString("frequency"), o.getString("status"), o.optInt("round"), o.optInt("rounds"), o.optDouble("pot", 0.0),
                o.s("nextDueAt"), o.s("recipient"),
                You(y.optBoolean("isOwner"), y.optString("status"), y.optBoolean("autopay"), y.optBoolean("paidThisRound"),
                    y.i("payoutRound"), y.optBoolean("received"), y.b("autopayLocked") == true, y.b("depositUsed") == true, y.b("inDebt") == true, fx),
                o.optJSONArray("members").objects().map {
                    // Comparing with true turns the result of b into a plain Boolean that is false
                    // unless it is true.
                    Member(it.optString("name"), it.optString("phoneHint"), it.optString("status"), it.optBoolean("isOwner"), it.optBoolean("isYou"),
                        it.i("payoutRound"), it.optBoolean("paidThisRound"), it.optBoolean("received"),
                        it.s("memberId"), it.b("late") == true, it.s("currency"), it.s("country"))
                },
                o.optJSONArray("payouts").objects().map { Payout(it.getInt("round"), it.optString("to")) },
                if (o.has("deposit") && !o.isNull("deposit")) o.getDouble("deposit") else null
            )
        }
    }
}
