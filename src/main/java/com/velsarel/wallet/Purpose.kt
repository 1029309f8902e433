/*
 * Wraps the wallet's purpose-gift endpoints as suspend extensions on Api and turns their JSON
 * replies into PurposeGift and PurposePaid values. It also holds small parsing and formatting
 * helpers. Each endpoint goes through Api.call with a method and a path. The send and pay calls
 * carry a key supplied by the caller. Optional text fields pass through optNonEmptyString, so a
 * missing, null or empty value becomes Kotlin null.
 */
package com.velsarel.wallet

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * If parsing or formatting throws, this returns an empty string. Otherwise it shows the day in the
 * device's time zone, so a late UTC timestamp may land on the next local day.
 */
fun isoDay(iso: String): String = try {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d MMM yyyy"))
} catch (e: Throwable) { "" }

/**
 * Commas are removed first, so "1,500" gives 1500.0. Zero, negative or unparseable input gives
 * null.
 */
fun positiveAmount(raw: String): Double? = raw.replace(",", "").toDoubleOrNull()?.takeIf { it > 0 }

fun money(v: Double, cur: String = "TZS"): String = Pesa.money(v, cur)

private fun objects(a: JSONArray?): List<JSONObject> =
    if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

private fun JSONObject.optNonEmptyString(k: String): String? = if (has(k) && !isNull(k)) optString(k).ifEmpty { null } else null

/* ---- purpose-gift endpoints ---- */

suspend fun Api.purposeGifts(): List<PurposeGift> =
    objects(call("GET", "api/v1/purpose").optJSONArray("gifts")).map {
        PurposeGift(it.getString("id"), it.optString("purpose"), it.optBoolean("sent"),
            it.optNonEmptyString("otherName"), it.optNonEmptyString("note"),
            it.optDouble("total", 0.0), it.optDouble("spent", 0.0), it.optDouble("left", 0.0),
            it.optString("currency", "TZS"), it.optString("status"), it.optString("expiresAt"))
    }

suspend fun Api.sendPurpose(phone: String, amount: Double, purpose: String,
                            days: Int, note: String, key: String): String? =
    call("POST", "api/v1/purpose", body = JSONObject()
        .put("phone", phone.filter { it.isDigit() }).put("amount", amount)
        .put("purpose", purpose).put("days", days)
        .put("idempotencyKey", key).apply { if (note.isNotBlank()) put("note", note) })
        .optNonEmptyString("recipientName")

suspend fun Api.payPurpose(id: String, code: String, amount: Double, key: String): PurposePaid {
    val r = call("POST", "api/v1/purpose/$id/pay", body = JSONObject()
        .put("code", code).put("amount", amount).put("idempotencyKey", key))
    // getDouble throws if the reply has no amount, while a missing left value defaults to 0.0.
    return PurposePaid(r.getDouble("amount"), r.optString("shopName"), r.optDouble("left", 0.0))
}

suspend fun Api.cancelPurpose(id: String) { call("POST", "api/v1/purpose/$id/cancel", body = JSONObject()) }
