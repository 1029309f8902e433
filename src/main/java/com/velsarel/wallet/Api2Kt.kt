/*
 * Extension functions on Api that turn wallet actions into HTTP requests and map the JSON replies
 * into model objects. Each one builds a query map or JSONObject body, sends it through call, or
 * through bytes for raw payloads, casts the reply to JSONObject and reads it. Required fields use
 * get* and throw JSONException when missing. Optional fields use opt* with defaults, or the shared
 * str helper so that they become null. The functions keep no state of their own between calls.
 */
package com.velsarel.wallet

import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Present, non-null and non-empty string value, otherwise null.
private fun JSONObject.str(k: String): String? {
    // optString alone yields an empty string for a missing key. The has and isNull checks also
    // stop a JSON null from getting through, so {"label":null} and {"label":""} both give null.
    val s = optString(k)
    return if (has(k) && !isNull(k) && s.isNotEmpty()) s else null
}

/**
 * An empty array gives an empty list, and getJSONObject throws if any element is not an object.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

suspend fun Api.shopLookup(code: String): ShopPreview {
    val j = call("GET", "api/v1/shop-pay", mapOf("code" to code)) as JSONObject
    // When the reply omits them, verified falls back to false and currency to "TZS".
    return ShopPreview(j.getString("name"), j.optBoolean("verified"), j.optString("currency", "TZS"))
}

suspend fun Api.shopPay(code: String, amount: Long, note: String?, key: String): ShopPaid {
    // The caller supplies the idempotencyKey, and a retried payment should send the same key
    // again.
    val body = JSONObject().put("code", code).put("amount", amount).put("idempotencyKey", key)
    // A null, empty or whitespace-only note is left out of the body entirely.
    if (!note.isNullOrBlank()) body.put("note", note)
    val j = call("POST", "api/v1/shop-pay", body = body) as JSONObject
    // The paid amount is read back as a Double, although it was sent as a Long.
    return ShopPaid(j.getString("reference"), j.getDouble("amount"), j.getString("shopName"))
}

suspend fun Api.myShopCode(): ShopCode {
    val j = call("GET", "api/business/shop-code") as JSONObject
    // Only number is optional here: it becomes null when absent or empty, while url and name are
    // required.
    return ShopCode(j.getString("url"), j.str("number"), j.getString("name"), j.optBoolean("verified"))
}

suspend fun Api.createQr(amount: Long): QrCollection {
    val body = JSONObject().put("amount", amount)
    val j = call("POST", "api/v1/qr-collections", body = body) as JSONObject
    return QrCollection(
        j.getString("reference"), j.getString("accountRef"),
        j.getString("qrPng"), j.getLong("amount"), j.getString("expiresAt"),
    )
}

suspend fun Api.referrals(): Referrals {
    val j = call("GET", "api/v1/referrals") as JSONObject
    val rules = j.getJSONObject("rules")
    val earned = j.getJSONObject("earned")
    val pending = j.getJSONObject("pending")
    val w = j.optJSONObject("welcome")
    // The rules, earned and pending objects are required, but welcome may be absent.
    return Referrals(
        code = j.getString("code"),
        cashBonus = rules.getLong("cashBonus"),
        cashThreshold = rules.getLong("cashThreshold"),
        rideCredit = rules.getLong("rideCredit"),
        rideCap = rules.getInt("rideCap"),
        claimDays = rules.getInt("claimDays"),
        firstRidePercent = rules.optInt("firstRideDiscountPercent", 50),
        firstRideMax = rules.optLong("firstRideDiscountMax", 5_000L),
        driverTripReward = rules.optLong("driverTripReward", 1_000L),
        driverTripCap = rules.optInt("driverTripCap", 10),
        driverWelcomeBonus = rules.optLong("driverWelcomeBonus", 3_000L),
        rideCreditBalance = j.optDouble("rideCreditBalance", 0.0),
        earnedCash = earned.optLong("cash"),
        pendingCash = pending.optLong("cash"),
        pendingRide = pending.optLong("rideCredit"),
        friends = j.optJSONArray("friends")?.objects()?.map {
            // A missing friends array gives an empty list, and a friend without a stage counts as
            // "joined".
            Referrals.Friend(
                it.getString("name"), it.optString("stage", "joined"), it.optBoolean("cashPaid"),
                it.optInt("ridesCredited"), it.optInt("drivesCredited"), it.optString("role"),
            )
        } ?: emptyList(),
        referredBy = j.str("referredBy"),
        canClaim = j.optBoolean("canClaim"),
        vaultBalance = j.optDouble("vaultBalance", 0.0),
        welcomeEligible = w?.optBoolean("eligible"),
        welcomeNeedsCheck = w?.optBoolean("needsIdentityCheck") == true,
        driverWelcomePaid = j.optJSONObject("driverWelcome")?.optBoolean("paid"),
        link = j.str("link") ?: ("https://app.example/i/" + j.getString("code")),
        linkClicks = j.optJSONObject("linkStats")?.optInt("clicks") ?: 0,
        linkWaiting = j.optJSONObject("linkStats")?.optInt("waiting") ?: 0,
    )
}

/**
 * This posts to the same endpoint as payoutReferral but sends only the amount, and it returns the
 * server's moved figure.
 */
suspend fun Api.cashOutVault(amount: Long): Long {
    val body = JSONObject().put("amount", amount)
    val j = call("POST", "api/v1/referrals/cash-out", body = body) as JSONObject
    return j.getLong("moved")
}

/** Cash out the Earned Vault to the wallet, a bank account ([number]) or mobile money ([phone]). */
suspend fun Api.payoutReferral(amount: Long, destination: String, phone: String?, number: String?): Long {
    // phone and number are added only when they are non-null, so an empty string is still sent.
    val body = JSONObject().put("amount", amount).put("destination", destination)
    phone?.let { body.put("phone", it) }
    number?.let { body.put("number", it) }
    val j = call("POST", "api/v1/referrals/cash-out", body = body) as JSONObject
    return j.getLong("moved")
}

suspend fun Api.claimReferral(code: String): String {
    val body = JSONObject().put("code", code)
    val j = call("POST", "api/v1/referrals/claim", body = body) as JSONObject
    return j.getString("referrerName")
}

suspend fun Api.incomeStatement(): IncomeStatement {
    val j = call("GET", "api/v1/income-statement") as JSONObject
    // Each month is a two-element array, so the row ["X", 1500.0] becomes "X" to 1500.0.
    val months = j.getJSONArray("months")
    return IncomeStatement(
        id = j.getString("id"),
        currency = j.getString("currency"),
        months = (0 until months.length()).map { months.getJSONArray(it).let { row -> row.getString(0) to row.getDouble(1) } },
        payers = j.getInt("payers"),
        payments = j.getInt("payments"),
        average = j.getDouble("average"),
        url = j.getString("url"),
    )
}

suspend fun Api.reportScam(phone: String, reason: String, note: String?) {
    // Non-digits are stripped first, so "+1 (555) 010" is sent as "1555010".
    val body = JSONObject().put("phone", phone.filter { it.isDigit() }).put("reason", reason)
    if (!note.isNullOrBlank()) body.put("note", note)
    // The reply is ignored.
    call("POST", "api/v1/scam", body = body)
}

suspend fun Api.safe(): Pair<List<SafeDoc>, List<SafeShare>> {
    val j = call("GET", "api/v1/safe") as JSONObject
    // Both docs and shares are required arrays, while label, number and expiresOn may be null.
    val docs = j.getJSONArray("docs").objects().map {
        SafeDoc(it.getString("id"), it.getString("kind"), it.str("label"), it.str("number"), it.str("expiresOn"), it.getString("mime"))
    }
    val shares = j.getJSONArray("shares").objects().map {
        SafeShare(it.getString("id"), it.getString("recipient"), it.getInt("docCount"),
            it.getString("expiresAt"), it.optBoolean("revoked"), it.optBoolean("live"), it.optInt("opens"))
    }
    return docs to shares
}

suspend fun Api.addSafeDoc(kind: String, label: String, number: String, expiresOn: String?, filename: String, mime: String, data: ByteArray) {
    // A random boundary is created for each request, so it is unlikely to occur inside the file
    // bytes.
    val boundary = "sp-" + UUID.randomUUID()
    val out = ByteArrayOutputStream()
    // This appends one text part, including its trailing CRLF, to out.
    fun field(name: String, value: String) = out.write(
        ("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n").toByteArray())
    // kind is always sent, and label is sent only when it is not blank.
    field("kind", kind); if (label.isNotBlank()) field("label", label)
    if (number.isNotBlank()) field("number", number)
    if (expiresOn != null) field("expiresOn", expiresOn)
    // The file part comes last and carries its own Content-Type taken from mime.
    out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n" +
            "Content-Type: $mime\r\n\r\n").toByteArray())
    // The closing boundary with its trailing "--" ends the body, so it must follow the file data.
    out.write(data); out.write(("\r\n--$boundary--\r\n").toByteArray())
    // The body goes through bytes as raw bytes, and the content type names the boundary that
    // separates the parts.
    bytes("POST", "api/v1/safe/docs", body = out.toByteArray(), contentType = "multipart/form-data; boundary=$boundary")
}

/**
 * This returns the stored file's raw bytes.
 */
suspend fun Api.safeDocFile(id: String): ByteArray = bytes("GET", "api/v1/safe/docs/" + id)

suspend fun Api.removeSafeDoc(id: String) { call("DELETE", "api/v1/safe/docs/" + id) }

suspend fun Api.revokeSafeShare(id: String) { call("DELETE", "api/v1/safe/shares/" + id) }

// Creates a share link for the given docs and returns its URL.
suspend fun Api.shareSafe(docIds: List<String>, recipient: String, hours: Int): String {
    // The ids are wrapped in a JSONArray so that they are sent as a JSON list.
    val body = JSONObject().put("docIds", JSONArray(docIds)).put("recipient", recipient).put("hours", hours)
    val j = call("POST", "api/v1/safe/shares", body = body) as JSONObject
    return j.getString("url")
}
