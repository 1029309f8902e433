/*
 * Turns a balance response into an Api.Balance in two steps: parseBalanceEntry builds the
 * top-level amounts, then copy adds KYC, fees, the usd/crypto entries as others, and the abroad
 * corridors. The usd and crypto objects go through the same parseBalanceEntry, so they never carry
 * a kyc value.
 */
package com.velsarel.wallet

import org.json.JSONObject

/**
 * Maps a balance response to [Api.Balance]. `topUpPercent` / `payoutPercent` are null when the
 * `fees` object or the key is missing, and `corridors` is empty when `abroad` is missing.
 */
internal fun parseBalance(r: JSONObject): Api.Balance =
    parseBalanceEntry(r).copy(
        kyc = r.optJSONObject("kyc")
            ?.let { Api.Kyc(it.getString("status"), it.optString("note").ifEmpty { null }) },
        others = listOfNotNull(
            r.optJSONObject("usd")?.let(::parseBalanceEntry),
            r.optJSONObject("crypto")?.let(::parseBalanceEntry),
        ),
        usdAccounts = r.optBoolean("usdAccounts", false),
        topUpFeePercent = r.optJSONObject("fees")
            ?.let { f -> if (f.has("topUpPercent") && !f.isNull("topUpPercent")) f.optDouble("topUpPercent") else null },
        payoutFeePercent = r.optJSONObject("fees")
            ?.let { f -> if (f.has("payoutPercent") && !f.isNull("payoutPercent")) f.optDouble("payoutPercent") else null },
        abroad = r.optJSONArray("abroad")?.let { a ->
            (0 until a.length()).map { i ->
                val c = a.getJSONObject(i)
                // Each abroad element must be an object with a currency key, or parsing throws; a
                // missing country becomes an empty string, and missing send or topUp flags become
                // false.
                Api.Corridor(
                    c.getString("currency"), c.optString("country"),
                    c.optBoolean("send"), c.optBoolean("topUp"),
                )
            }
        } ?: emptyList(),
    )

/**
 * Missing currency, balance or available throws JSONException, while a missing reservedForPayouts
 * falls back to 0.0, so a response without that key parses as nothing reserved.
 */
private fun parseBalanceEntry(o: JSONObject) = Api.Balance(
    currency = o.getString("currency"),
    balance = o.getDouble("balance"),
    reserved = o.optDouble("reservedForPayouts", 0.0),
    available = o.getDouble("available"),
    kyc = null,
)
