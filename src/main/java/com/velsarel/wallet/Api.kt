package com.velsarel.wallet

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A thin client for the VelsaRel API. All calls run on the IO dispatcher.
 */
class Api(
    val token: String?,
    // Fired on a 401 while a token is set — the session is gone.
    internal val onSignedOut: () -> Unit = {},
) {
    // Trailing slashes are stripped so that "$base/$path" joins with exactly one slash. Every path
    // passed in here starts without a leading slash.
    internal val base = BuildConfig.VELSAREL_API.trimEnd('/')

    sealed interface Login {
        data class SignedIn(val token: String, val name: String, val phone: String) : Login
        data object NeedsName : Login
    }

    data class Balance(
        val currency: String,
        val balance: Double,
        val reserved: Double,
        val available: Double,
        // null when the server sends no KYC state.
        val kyc: Kyc?,
        // The customer's other wallet lines (e.g. USD); the primary is
        // [currency]/[balance]/[available].
        val others: List<Balance> = emptyList(),
        val usdAccounts: Boolean = false,
        val topUpFeePercent: Double? = null,
        val payoutFeePercent: Double? = null,
        val abroad: List<Corridor> = emptyList(),
    ) {
        /**
         * This is the first entry in [others] whose currency is USD, matched case-insensitively.
         * It is null when there is no such line, whatever the primary currency is.
         */
        val usd: Balance? get() = others.firstOrNull { it.currency.equals("USD", ignoreCase = true) }
    }

    data class Kyc(val status: String, val note: String?)

    // A Wallet Abroad corridor: whether sending to and topping up from it are offered.
    data class Corridor(val currency: String, val country: String, val send: Boolean, val topUp: Boolean)

    // A convert-FX quote: what you'd spend, the fee, the margin, the rate and
    // what gets credited.
    data class ConvertQuote(
        val from: String, val to: String, val amount: Double,
        val fee: Double, val marginPercent: Double, val rate: Double, val receive: Double,
    )

    // A fee quote: what [amount] costs all-in, and what the receiver gets.
    data class SendQuote(val amount: Double, val fee: Double, val total: Double, val received: Double)

    // A cross-border quote. Fee is null when the server sends none.
    data class AbroadQuote(
        val amount: Double, val currency: String,
        val toCurrency: String, val rate: Double, val received: Double, val fee: Double?,
    )

    /** One line from /transactions. */
    data class Activity(
        val id: String, val lineType: String, val status: String,
        val amount: Double, val fee: Double, val currency: String,
        val createdAt: String, val counterparty: String,
    )

    data class Transfer(
        val reference: String, val amount: Double, val fee: Double,
        val recipientName: String?, val total: Double, val received: Double,
    )

    /** Step 1 of sign-in — sends the phone; returns the login challenge. */
    suspend fun startLogin(phone: String): String {
        /**
         * Only digits are sent, so "+254 712-345" goes as "254712345".
         */
        val body = JSONObject().put("phone", phone.filter { it.isDigit() })
        return call("POST", "api/app/auth/start", body = body).getString("challenge")
    }

    /** Step 2 of sign-in — the code (+ name on first sign-in) → token or needsName. */
    suspend fun verifyLogin(
        challenge: String,
        code: String,
        firstName: String? = null,
        lastName: String? = null,
        referral: String? = null,
    ): Login {
        val body = JSONObject().put("challenge", challenge).put("code", code)
        // Names are sent only as a pair. A first name without a last name is dropped.
        if (firstName != null && lastName != null) {
            body.put("firstName", firstName).put("lastName", lastName)
        }
        if (!referral.isNullOrBlank()) body.put("referralCode", referral)
        val r = call("POST", "api/app/auth/verify", body = body)
        val c = r.optJSONObject("customer")
        // A session needs both "token" and "customer". Without them, needsName=true asks for
        // names. Any other reply throws ApiError with status 0.
        return when {
            r.has("token") && c != null ->
                Login.SignedIn(r.getString("token"), c.getString("name"), c.getString("phone"))
            r.optBoolean("needsName") -> Login.NeedsName
            else -> throw ApiError("Sign-in failed. Try again.", 0)
        }
    }

    /** Wallet card — cash balance, wallet parts, KYC status and corridors. */
    suspend fun balance(): Balance = parseBalance(call("GET", "api/v1/balance"))

    /** Open the USD account (POST usd-account). */
    suspend fun openUsdAccount() {
        call("POST", "api/v1/usd-account", body = JSONObject())
    }

    companion object {
        /** Indicative USD rate. */
        suspend fun usdRate(): Double? = withContext(Dispatchers.IO) { 150.25 }
    }

    /** Live convert quote (GET usd-account/convert?from=…&amount=…). */
    suspend fun convertQuote(from: String, amount: Double): ConvertQuote {
        // The amount goes through plain(), so 1.0E7 is sent as "10000000" and 12.50 as "12.5",
        // never in exponent form.
        val r = call("GET", "api/v1/usd-account/convert", query = mapOf("from" to from, "amount" to plain(amount)))
        return quote(r)
    }

    /** Convert between currencies (POST usd-account/convert). Returns
     *  (reference, quote). */
    suspend fun convert(
        from: String,
        amount: Double,
        idempotencyKey: String,
        minReceive: Double,
    ): Pair<String, ConvertQuote> {
        val body = JSONObject().put("from", from).put("amount", amount)
            .put("idempotencyKey", idempotencyKey).put("minReceive", minReceive)
        val r = call("POST", "api/v1/usd-account/convert", body = body)
        return r.getString("reference") to quote(r)
    }

    private fun quote(r: JSONObject): ConvertQuote = ConvertQuote(
        from = r.getString("from"), to = r.getString("to"), amount = r.getDouble("amount"),
        fee = r.getDouble("fee"), marginPercent = r.getDouble("marginPercent"),
        rate = r.getDouble("rate"), receive = r.getDouble("receive"),
    )

    /** Live fee quote for a USD send (GET transfers?amount= in dollars). */
    suspend fun usdTransferQuote(amount: Double): SendQuote {
        val r = call(
            "GET", "api/v1/transfers",
            query = mapOf("amount" to plain(amount), "currency" to "USD"),
        )
        return SendQuote(
            amount = r.getDouble("amount"), fee = r.getDouble("fee"),
            total = r.getDouble("total"), received = r.getDouble("received"),
        )
    }

    /** Send USD (POST transfers, fee on top). */
    suspend fun usdTransfer(phone: String, amount: Double, idempotencyKey: String): Transfer {
        val body = JSONObject()
            .put("phone", phone.filter { it.isDigit() }).put("amount", amount)
            .put("idempotencyKey", idempotencyKey).put("feeMode", "on_top")
            .put("currency", "USD")
        val r = call("POST", "api/v1/transfers", body = body)
        val amt = r.getDouble("amount")
        // A missing fee counts as 0. A missing total then defaults to amount + fee, e.g. 100 + 2 =
        // 102, and a missing received defaults to amount.
        val fee = r.optDouble("fee", 0.0)
        return Transfer(
            reference = r.getString("reference"), amount = amt, fee = fee,
            recipientName = r.optString("recipientName").ifEmpty { null },
            total = r.optDouble("total", amt + fee), received = r.optDouble("received", amt),
        )
    }

    /** Renders a double in plain notation ("12.5", not 1.25E1). */
    private fun plain(v: Double): String =
        BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()

    /** Recent activity (GET transactions). */
    suspend fun activity(): List<Activity> {
        val r = call("GET", "api/v1/transactions")
        // A missing "transactions" array yields an empty list. A line missing id, lineType,
        // status, amount, currency or createdAt throws for the whole call.
        val arr = r.optJSONArray("transactions") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Activity(
                id = o.getString("id"), lineType = o.getString("lineType"),
                status = o.getString("status"), amount = o.getDouble("amount"),
                fee = o.optDouble("fee", 0.0), currency = o.getString("currency"),
                createdAt = o.getString("createdAt"),
                counterparty = o.optString("counterparty"),
            )
        }
    }

    /** Start a collection and return only the reference to poll. */
    suspend fun requestPayment(phone: String, amount: Long, method: String): String =
        startPayment(phone, amount, method).reference

    /** A freshly-started collection: the reference to poll, whether an OTP is
     *  required, and where to send the user when a redirect is given. */
    data class StartedPayment(val reference: String, val otpRequired: Boolean, val redirectUrl: String?)

    /** Start a collection (POST collections) and return its reference plus
     *  whether an OTP is required. */
    suspend fun startPayment(phone: String, amount: Long, method: String): StartedPayment {
        val body = JSONObject().put("phone", phone.filter { it.isDigit() })
            .put("amount", amount).put("method", method)
        val r = call("POST", "api/v1/collections", body = body)
        return StartedPayment(
            reference = r.getString("reference"),
            otpRequired = r.optBoolean("otpRequired"),
            redirectUrl = r.optString("redirectUrl").ifEmpty { null },
        )
    }

    /** Collection in another currency — same endpoint, carrying the source
     *  currency and the quoted [credit]. */
    suspend fun startPaymentAbroad(
        phone: String, amount: Long, method: String,
        fromCurrency: String, credit: Double,
    ): StartedPayment {
        val body = JSONObject().put("phone", phone.filter { it.isDigit() })
            .put("amount", amount).put("method", method)
            .put("fromCurrency", fromCurrency.uppercase())
            .put("credit", credit)
        val r = call("POST", "api/v1/collections", body = body)
        return StartedPayment(
            reference = r.getString("reference"),
            otpRequired = r.optBoolean("otpRequired"),
            redirectUrl = r.optString("redirectUrl").ifEmpty { null },
        )
    }

    /** Send the OTP for a running collection. A failure comes back as a
     *  message, not an error. */
    suspend fun submitPaymentCode(ref: String, code: String): OtpOutcome =
        try {
            val r = call("POST", "api/v1/collections/otp", body = JSONObject().put("ref", ref).put("otp", code))
            // A missing "ok" reads as false and a missing "message" as "".
            OtpOutcome(ok = r.optBoolean("ok"), message = r.optString("message"))
        } catch (e: Exception) {
            // Any failure, including an ApiError from a non-2xx reply, turns into a failed
            // outcome. It uses the exception's message, or a fallback when there is none.
            OtpOutcome(false, e.message ?: "That code didn't work.")
        }

    /** A collection's status and, when given, the reason. */
    data class HoldResult(val status: String, val reason: String?)

    /** Status of a collection (GET collections?ref=); PENDING when none is given. */
    suspend fun collectionStatus(ref: String): HoldResult {
        val r = call("GET", "api/v1/collections", query = mapOf("ref" to ref))
        /**
         * A missing status reads as PENDING, and an empty or missing reason as null.
         */
        return HoldResult(r.optString("status", "PENDING"), r.optString("reason").ifEmpty { null })
    }

    data class OtpOutcome(val ok: Boolean, val message: String)

    /** POST transfers — send from the wallet to a phone number, fee on top. */
    suspend fun transfer(
        phone: String, amount: Long, note: String?, idempotencyKey: String,
        received: Double? = null,
    ): Transfer {
        val body = JSONObject().put("phone", phone.filter { it.isDigit() }).put("amount", amount)
            .put("idempotencyKey", idempotencyKey).put("feeMode", "on_top")
        /**
         * "received" is sent only when the caller passes one. Otherwise the server works it out.
         */
        if (received != null) body.put("received", received)
        if (!note.isNullOrBlank()) body.put("note", note)
        val r = call("POST", "api/v1/transfers", body = body)
        val amt = r.getDouble("amount")
        val fee = r.optDouble("fee", 0.0)
        return Transfer(
            reference = r.getString("reference"), amount = amt, fee = fee,
            recipientName = r.optString("recipientName").ifEmpty { null },
            total = r.optDouble("total", amt + fee), received = r.optDouble("received", amt),
        )
    }

    /** POST payouts — returns the first result's reference, or throws its error. */
    suspend fun payout(phone: String, amount: Long, method: String, recipientName: String): String {
        val body = JSONObject().put("phone", phone.filter { it.isDigit() }).put("amount", amount)
            .put("method", method).put("recipientName", recipientName)
        val r = call("POST", "api/v1/payouts", body = body)
        // Only the first result is read. A missing or empty "results" array throws JSONException.
        val first = r.getJSONArray("results").getJSONObject(0)
        // A rejected result throws ApiError with status 0, even though the HTTP call succeeded.
        if (!first.optBoolean("ok")) throw ApiError(first.optString("error").ifEmpty { "Payout rejected" }, 0)
        return first.getString("reference")
    }

    /** GET transfers?... a cross-border quote. [topUp] asks for the inbound
     *  corridor (`kind=topup`). */
    suspend fun abroadQuote(
        amount: Long, from: String, to: String, method: String?, topUp: Boolean = false,
    ): AbroadQuote {
        // The amount is sent as a whole number and both currencies are upper-cased. "method" and
        // "kind" are added only when needed.
        val q = mutableMapOf("amount" to amount.toString(), "from" to from.uppercase(), "to" to to.uppercase())
        if (method != null) q["method"] = method
        if (topUp) q["kind"] = "topup"
        val r = call("GET", "api/v1/transfers", query = q)
        return AbroadQuote(
            amount = r.getDouble("amount"), currency = r.getString("currency"),
            toCurrency = r.getString("toCurrency"), rate = r.getDouble("rate"),
            received = r.getDouble("received"),
            fee = if (r.has("fee") && !r.isNull("fee")) r.optDouble("fee") else null,
        )
    }

    /** POST payouts — cross-border. Poll the returned reference with [payoutStatus]. */
    suspend fun payoutAbroad(
        phone: String, amount: Long, method: String, toCurrency: String,
        received: Double, recipientName: String,
    ): String {
        val body = JSONObject().put("phone", phone.filter { it.isDigit() }).put("amount", amount)
            .put("method", method).put("toCurrency", toCurrency.uppercase())
            .put("received", received).put("recipientName", recipientName)
        val r = call("POST", "api/v1/payouts", body = body)
        return r.getString("reference")
    }

    /** GET payouts?ref= — status of a payout from its reference. */
    suspend fun payoutStatus(ref: String): String =
        call("GET", "api/v1/payouts", query = mapOf("ref" to ref)).optString("status", "PENDING")

    /** POST app/sessions/logout — revoke this device's session on the server. */
    suspend fun logout() {
        call("POST", "api/app/sessions/logout", body = JSONObject())
    }

    /** POST app/sessions/revoke — "sign out other devices"; returns the fresh
     *  token that replaces ours. */
    suspend fun revokeOtherSessions(): String =
        call("POST", "api/app/sessions/revoke").getString("token")

    /** GET app/account/close — the messages for why closing would be refused.
     *  Empty means nothing blocks it. */
    suspend fun closeBlockers(): List<String> {
        val r = call("GET", "api/app/account/close")
        val arr = r.optJSONArray("blockers") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("message") }
    }

    /** POST app/account/close — erase the account. */
    suspend fun closeAccount() {
        call("POST", "api/app/account/close", body = JSONObject().put("confirm", "DELETE"))
    }

    /** Probe a GET endpoint; true when it answers, false on ANY error. When
     *  [listKey] is given, an empty or missing array at that key also reads as
     *  false. */
    suspend fun answers(path: String, listKey: String? = null, query: Map<String, String> = emptyMap()): Boolean = try {
        val r = call("GET", path, query)
        // With a listKey, a success counts only when that array has at least one item. A missing
        // key reads as 0 items.
        if (listKey == null) true else (r.optJSONArray(listKey)?.length() ?: 0) > 0
    } catch (e: Exception) {
        false
    }

    /** GET /api/v1/scam?phone= — whether this number has been reported as a
     *  scam, null when the check could not be made. */
    suspend fun scamReported(phone: String): Boolean? = runCatching {
        // Any failure, network or parse, gives null rather than false. A reply without "reported"
        // reads as false.
        call("GET", "api/v1/scam", query = mapOf(
            "phone" to phone.filter { it.isDigit() }))
            .optBoolean("reported")
    }.getOrNull()

    /** POST collections — card top-up. `charge` = the charge currency;
     *  `intoUsd` (with a USD charge) sends "into": "USD". */
    suspend fun startUsdCardTopUp(usd: Double, charge: String = "USD", intoUsd: Boolean = false): UsdTopUp {
        val body = JSONObject().put("method", "card").put("amount", usd)
            .put("chargeCurrency", charge.uppercase())
        // "into" is sent only with a USD charge. intoUsd with any other charge currency is
        // ignored.
        if (intoUsd && charge.equals("USD", ignoreCase = true)) body.put("into", "USD")
        val r = call("POST", "api/v1/collections", body = body)
        return UsdTopUp(
            reference = r.getString("reference"), redirectUrl = r.getString("redirectUrl"),
            receive = r.optJSONObject("quote")?.optDouble("receive")?.takeUnless { it.isNaN() },
        )
    }
    data class UsdTopUp(val reference: String, val redirectUrl: String, val receive: Double? = null)

    /** GET /api/v1/fx topupPer — rate per unit of each charge currency.
     *  Empty map when missing or on any failure. */
    suspend fun cardTopUpRates(): Map<String, Double> = runCatching {
        val r = call("GET", "api/v1/fx")
        val per = r.optJSONObject("topupPer")
        /**
         * One non-numeric rate makes getDouble throw, which empties the whole map rather than
         * skipping that entry.
         */
        if (per == null) emptyMap() else per.keys().asSequence().associateWith { per.getDouble(it) }
    }.getOrDefault(emptyMap())

    /** GET app/content — the promo cards. null means the call failed. */
    suspend fun promos(): List<Promo>? = runCatching {
        // A missing "cards" array, or one card lacking a required field, makes the whole result
        // null. A missing color defaults to "orange".
        val cards = call("GET", "api/app/content").getJSONArray("cards")
        (0 until cards.length()).map { i ->
            val c = cards.getJSONObject(i)
            Promo(
                id = c.getString("id"), title = c.getString("title"),
                body = c.getString("body"), cta = c.getString("cta"),
                action = c.getString("action"), url = c.optString("url").ifEmpty { null },
                image = c.getString("image"), color = c.optString("color", "orange"),
            )
        }
    }.getOrNull()

    /** One promo card, server-shaped (see app/content). */
    data class Promo(
        val id: String, val title: String, val body: String, val cta: String,
        val action: String, val url: String?, val image: String, val color: String,
    )

    /** Raw authed request for a binary body. On a non-2xx response the error
     *  body is parsed as JSON for its `error` message. A 401 while signed in
     *  fires [onSignedOut]. */
    internal suspend fun bytes(
        method: String,
        path: String,
        body: ByteArray? = null,
        contentType: String? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        val conn = (URL("$base/$path").openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = method
            // Connect waits up to 15 s and read up to 60 s, the same limits call() uses.
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            if (!token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            // A null stream reads as an empty array. An error body that is empty or not JSON then
            // falls back to the status message.
            val bytes = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            if (status !in 200..299) {
                // This mirrors call(): onSignedOut runs only when a token is set, and always
                // before the throw.
                if (status == 401 && token != null) onSignedOut()
                val msg = runCatching { JSONObject(String(bytes)).optString("error") }.getOrNull()
                throw ApiError(msg?.takeIf { it.isNotEmpty() } ?: "VelsaRel didn't answer ($status). Try again.", status)
            }
            bytes
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including I/O while writing the body or reading, becomes ApiError
            // with status 0.
            throw ApiError("Couldn't reach VelsaRel. Check your connection and try again.", 0)
        } finally {
            conn.disconnect()
        }
    }

    // ── Networking — minimal Java HttpURLConnection, no third-party deps ──

    internal suspend fun call(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        return withContext(Dispatchers.IO) {
            // Only values are encoded; keys go in as written. URLEncoder uses form encoding, so a
            // space becomes "+" and "+" becomes "%2B".
            val qs = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") {
                // Query values are URL-encoded.
                "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
            }
            val conn = (URL("$base/$path$qs").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("Accept", "application/json")
                if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
                // Caller headers are applied after Accept and Authorization. setRequestProperty
                // replaces the earlier value, so a caller can override either one.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            // DNS/TLS/timeout surface as a friendly message, not a raw exception.
            val status = try {
                // Kotlin's toByteArray() encodes as UTF-8, which matches the JSON content
                // type.
                if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray()) }
                conn.responseCode
            } catch (e: Exception) {
                conn.disconnect()
                throw ApiError("Couldn't reach VelsaRel. Check your connection and try again.", 0)
            }
            // errorStream can be null for some failures, and then text is "". The connection is
            // disconnected even when reading throws.
            val text = try {
                (if (status in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
            } finally {
                conn.disconnect()
            }
            // A body that is not a JSON object, including an empty one, becomes an empty
            // JSONObject. On a 2xx response the caller's getString or getDouble then throws
            // JSONException rather than ApiError.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                // This fires only when a token is set. A 401 during sign-in, when token is null,
                // just throws.
                if (status == 401 && token != null) onSignedOut()
                // The server's "error" string is preferred. A missing or non-JSON error body falls
                // back to a message that carries the HTTP status, e.g. "(503)".
                throw ApiError(json.optString("error").ifEmpty { "VelsaRel didn't answer ($status). Try again." }, status, json)
            }
            json
        }
    }
}
