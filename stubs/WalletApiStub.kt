// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine.
// It listens on 127.0.0.1 (BuildConfig.VELSAREL_API = http://127.0.0.1:18080/), keeps every account
// in memory and computes each answer from the requests it has seen. Sign-in is a plain stand-in: the
// "SMS" code is printed to stdout and kept for tests (lastCode). This file is the core: the server,
// the route table, the state, the test controls and sign-in. Each area adds its routes in its own
// file as `internal fun WalletApiStub.xxxRoutes()`, called from `init` below; a later route with the
// same method and pattern replaces an earlier one.
package com.velsarel.wallet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class WalletApiStub(val port: Int = 18080) {

    // ── Model ──

    /** One wallet line (a currency the customer holds). available = balance − reserved. */
    class Line(val currency: String, var balance: Double = 0.0, var reserved: Double = 0.0)

    class Txn(
        val id: String, val lineType: String, var status: String, val amount: Double, val fee: Double,
        val currency: String, val createdAt: Instant, val counterparty: String,
    )

    class Notice(
        val id: String, val kind: String, val title: String, val body: String,
        val titleSw: String?, val bodySw: String?, val tab: String?, val ref: String?, val url: String?,
        val createdAt: Instant, var read: Boolean = false,
    )

    /** A document in the customer's ID safe (the KYC check reads their kinds). */
    class Doc(
        val id: String, val kind: String, val label: String? = null, val number: String? = null,
        val expiresOn: String? = null, val mime: String = "image/jpeg", val bytes: ByteArray = ByteArray(0),
    )

    class User(val id: String, val phone: String, var name: String, val currency: String, val code: String) {
        /** Lines by currency; the first is the primary wallet. */
        val lines = linkedMapOf(currency to Line(currency))
        val txns = mutableListOf<Txn>()      // oldest first
        val notices = mutableListOf<Notice>() // oldest first
        val docs = mutableListOf<Doc>()
        var referredBy: String? = null
        /** Set once sent for review or decided: in_review, approved, rejected, info_requested. */
        var kycStage: String? = null
        var kycNote: String? = null
        val main: Line get() = lines.getValue(currency)
    }

    class Requirement(val key: String, val kinds: List<String>, val en: String, val sw: String)
    class Corridor(val currency: String, val country: String, val send: Boolean, val topUp: Boolean)

    private class Challenge(val id: String, val phone: String, val code: String, val expires: Instant, var tries: Int = 0)

    // ── State (guarded by `lock`) ──

    val lock = Any()
    val users = LinkedHashMap<String, User>()     // by international digits
    internal val tokens = HashMap<String, String>()  // token -> international digits
    private val challenges = HashMap<String, Challenge>()
    private val codes = HashMap<String, String>()   // international digits -> last code sent
    private val random = SecureRandom()
    private var seq = 0

    /** The clock every timestamp and expiry uses; tests may move it. */
    @Volatile var now: () -> Instant = { Instant.now() }

    // Server settings a test may change.
    @Volatile var topUpPercent = 2.5
    @Volatile var payoutPercent = 2.5
    /** Whether USD accounts are offered (balance.usdAccounts). */
    @Volatile var usdAccounts = false
    /** Wallet Abroad corridors offered (balance.abroad). */
    val corridors = CopyOnWriteArrayList<Corridor>()
    /** Promo cards served by api/app/content, each {id, title, body, cta, action, image, url?, color?}. */
    val promos = CopyOnWriteArrayList<Map<String, Any?>>()
    val kycRequired = CopyOnWriteArrayList(listOf(
        Requirement("photo_id", listOf("nida", "passport", "driving", "voter"),
            "Photo ID (NIDA, passport, driving licence or voter's card)",
            "Kitambulisho chenye picha (NIDA, pasipoti, leseni ya udereva au kadi ya mpiga kura)"),
    ))
    /** Optional services and the paths they own; a switched-off service answers 404 on its paths. */
    val servicePaths = linkedMapOf(
        "shop" to "api/v1/shop", "bills" to "api/v1/bills", "tickets" to "api/v1/tickets",
        "purpose" to "api/v1/purpose", "loans" to "api/v1/loans", "family" to "api/v1/family",
        "scam" to "api/v1/scam", "safe" to "api/v1/safe", "pots" to "api/v1/pots",
    )
    val servicesOff: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Phone numbers (international digits) reported as scams. */
    val reportedPhones: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Every request handled, as "METHOD path" (no query), oldest first. */
    val log = CopyOnWriteArrayList<String>()

    // ── Routes ──

    class Fail(val status: Int, message: String) : Exception(message)
    class Reply(val status: Int = 200, val json: Any? = emptyMap<String, Any?>(), val bytes: ByteArray? = null, val type: String = "application/json")

    class Req(
        val method: String, val path: String, val params: Map<String, String>, val query: Map<String, String>,
        val body: Map<String, Any?>, val raw: ByteArray, val headers: Map<String, String>, val user: User?,
    ) {
        val me: User get() = user ?: throw Fail(401, SIGNED_OUT)
        fun str(k: String): String? = (body[k] ?: query[k])?.toString()?.takeIf { it.isNotEmpty() }
        fun need(k: String): String = str(k) ?: throw Fail(400, "Missing $k.")
        fun num(k: String): Double? = when (val v = body[k] ?: query[k]) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); else -> null }
        fun bool(k: String): Boolean = when (val v = body[k] ?: query[k]) { is Boolean -> v; is String -> v == "true"; else -> false }
        fun list(k: String): List<Any?>? = body[k] as? List<Any?>
    }

    private class Route(val method: String, val pattern: List<String>, val auth: Boolean, val handler: Req.() -> Any?)
    private val routes = mutableListOf<Route>()

    /** Adds (or replaces) a route. `{name}` in the pattern matches one path segment, read as params["name"]. */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: Req.() -> Any?) {
        val p = pattern.trim('/').split('/')
        routes.removeAll { it.method == method && it.pattern == p }
        routes += Route(method, p, auth, handler)
    }

    init {
        authRoutes()
        walletRoutes()
        pushRoutes()
        mchezoRoutes()
        soloRoutes()
        moneyRoutes()
        profileRoutes()
        rideRoutes()
        safeRoutes()
        purposeRoutes()
        businessRoutes()
        shopRoutes()
        discoverRoutes()
        billsRoutes()
        saveRoutes()
    }

    /** The handler on a route now, for an area whose route answers the same path in another way. */
    fun handler(method: String, pattern: String): (Req.() -> Any?)? =
        pattern.trim('/').split('/').let { p -> routes.firstOrNull { it.method == method && it.pattern == p }?.handler }

    // ── Lifecycle ──

    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: port}/"

    fun start(): WalletApiStub = apply {
        if (server != null) return@apply
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "wallet-api-stub").apply { isDaemon = true } }
            createContext("/") { ex -> serve(ex) }
            start()
        }
    }

    fun stop() {
        server?.let { it.stop(0); (it.executor as? java.util.concurrent.ExecutorService)?.shutdownNow() }
        server = null
    }

    // ── Test controls ──

    /** The last sign-in code "texted" to this phone (any format: 0712…, +255712…, 255712…). */
    fun lastCode(phone: String): String? = synchronized(lock) { codes[intl(phone)] }

    /** Every token stops working (the app sees 401 on its next call). */
    fun revokeAll() = synchronized(lock) { tokens.clear() }
    fun revoke(token: String) = synchronized(lock) { tokens.remove(token); Unit }

    fun user(phone: String): User? = synchronized(lock) { users[intl(phone)] }

    /** Opens an account without the SMS step. */
    fun addUser(phone: String, name: String, currency: String = "TZS"): User = synchronized(lock) {
        users[intl(phone)] ?: newUser(intl(phone), name, currency)
    }

    /** A fresh token for this customer, as verify would give (opens the account if needed). */
    fun tokenFor(phone: String, name: String = "Test Customer"): String = synchronized(lock) {
        issue(addUser(phone, name))
    }

    /** Money arriving from outside (a mobile-money deposit by default); returns the transaction. */
    fun credit(
        phone: String, amount: Double, currency: String? = null, lineType: String = "mobile_money_deposit",
        counterparty: String = "M-Pesa · 0712 345 678",
    ): Txn = synchronized(lock) {
        val u = users[intl(phone)] ?: error("No customer $phone")
        post(u, lineType, amount, currency ?: u.currency, counterparty)
    }

    fun notify(
        phone: String, title: String, body: String, kind: String = "info", tab: String? = null, ref: String? = null,
        url: String? = null, titleSw: String? = null, bodySw: String? = null,
    ): Notice = synchronized(lock) {
        val u = users[intl(phone)] ?: error("No customer $phone")
        notice(u, kind, title, body, titleSw, bodySw, tab, ref, url)
    }

    /** Adds a document to the customer's ID safe, as an upload would. */
    fun addDoc(phone: String, kind: String): Doc = synchronized(lock) {
        Doc(nextId("doc"), kind).also { users[intl(phone)]!!.docs += it }
    }

    /** The reviewer's decision on an identity check: approved, rejected or info_requested. */
    fun kycDecide(phone: String, stage: String, note: String? = null) = synchronized(lock) {
        val u = users[intl(phone)]!!
        u.kycStage = stage; u.kycNote = note
        notice(u, "kyc_$stage", "Identity check", kycTitle(stage), null, null, "overview", null, null)
        Unit
    }

    fun setService(name: String, on: Boolean) { require(name in servicePaths); if (on) servicesOff -= name else servicesOff += name }

    // ── Helpers for the route files ──

    fun nextId(prefix: String): String = "${prefix}_${++seq}"

    fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** Moves money on a line and records it: the line changes by amount − fee (amount < 0 = out).
     *  Money out that the available balance can't cover fails with 409 and the app's wording. */
    fun post(u: User, lineType: String, amount: Double, currency: String, counterparty: String, fee: Double = 0.0, status: String = "completed"): Txn {
        val line = u.lines[currency] ?: throw Fail(409, "You have no $currency account.")
        if (amount - fee < 0 && line.balance - line.reserved + amount - fee < -0.000001) {
            throw Fail(409, "Not enough balance. Available: $currency ${"%,.2f".format(line.balance - line.reserved)}")
        }
        line.balance += amount - fee
        return Txn(nextId("txn"), lineType, status, amount, fee, currency, now(), counterparty).also { u.txns += it }
    }

    fun notice(u: User, kind: String, title: String, body: String, titleSw: String? = null, bodySw: String? = null,
               tab: String? = null, ref: String? = null, url: String? = null): Notice =
        Notice(nextId("ntf"), kind, title, body, titleSw, bodySw, tab, ref, url, now()).also { u.notices += it }

    /** International digits: a Tanzanian 0XXXXXXXXX or bare 9-digit number gets 255; others stay. */
    fun intl(phone: String): String {
        val d = phone.filter { it.isDigit() }
        return when {
            d.length == 10 && d.startsWith("0") -> "255" + d.drop(1)
            d.length == 9 && !d.startsWith("0") -> "255$d"
            else -> d
        }
    }

    fun iso(t: Instant): String = t.truncatedTo(ChronoUnit.SECONDS).toString()

    private fun newUser(phone: String, name: String, currency: String): User {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do { code = (1..7).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") } while (users.values.any { it.code == code })
        return User(nextId("cus"), phone, name, currency, code).also { users[phone] = it }
    }

    private fun issue(u: User): String = hex(24).also { tokens[it] = u.phone }

    // ── Sign-in: api/app/auth/start and verify (no bearer) ──

    private fun authRoutes() {
        route("POST", "api/app/auth/start", auth = false) {
            val phone = intl(need("phone"))
            if (phone.length < 9) throw Fail(400, "Enter your full mobile number.")
            val code = "%06d".format(random.nextInt(1_000_000))
            val ch = Challenge("chl_" + hex(12), phone, code, now().plusSeconds(300))
            challenges[ch.id] = ch
            codes[phone] = code
            println("SMS to +$phone: your VelsaRel code is $code")
            mapOf("challenge" to ch.id)
        }
        route("POST", "api/app/auth/verify", auth = false) {
            val ch = challenges[str("challenge") ?: ""] ?: throw Fail(400, "That code has expired. Ask for a new one.")
            if (now().isAfter(ch.expires)) {
                challenges -= ch.id
                throw Fail(400, "That code has expired. Ask for a new one.")
            }
            if (str("code") != ch.code) {
                if (++ch.tries >= 5) { challenges -= ch.id; throw Fail(400, "Too many wrong codes. Ask for a new one.") }
                throw Fail(400, "That code isn't right. Check the SMS and try again.")
            }
            val u = users[ch.phone] ?: run {
                val first = str("firstName")?.trim().orEmpty()
                val last = str("lastName")?.trim().orEmpty()
                // A new number: the app asks for the name and sends the same code again with it.
                if (first.isEmpty() || last.isEmpty()) return@route mapOf("needsName" to true)
                val referrer = str("referralCode")?.uppercase()?.let { c ->
                    users.values.firstOrNull { it.code == c } ?: throw Fail(400, "That friend's code isn't valid. Check it or leave it empty.")
                }
                newUser(ch.phone, "$first $last", "TZS").also { it.referredBy = referrer?.id }
            }
            challenges -= ch.id
            mapOf("token" to issue(u), "customer" to mapOf("name" to u.name, "phone" to "+" + u.phone))
        }
    }

    // ── Dispatch ──

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath.trim('/').split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val raw = ex.requestBody.readBytes()
            val json = ex.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json") && raw.isNotEmpty()
            val body = if (!json) emptyMap() else (runCatching { Json.parse(String(raw, Charsets.UTF_8)) }.getOrNull() as? Map<String, Any?>
                ?: throw Fail(400, "The request body isn't a JSON object."))
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
            log += "${ex.requestMethod} $path"
            synchronized(lock) { dispatch(ex.requestMethod, path, query, body, raw, headers) }
        } catch (e: Fail) {
            Reply(e.status, mapOf("error" to e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, mapOf("error" to "The stand-in failed: $e"))
        }
        val bytes = reply.bytes ?: Json.write(reply.json).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(method: String, path: String, query: Map<String, String>, body: Map<String, Any?>, raw: ByteArray, headers: Map<String, String>): Reply {
        val segs = path.split('/')
        servicePaths.forEach { (name, p) ->
            if (name in servicesOff && (path == p || path.startsWith("$p/"))) throw Fail(404, "This service isn't available.")
        }
        // Literal segments win over {params}: "safe/shares/x" before "safe/{a}/{b}".
        for (r in routes.sortedBy { r -> r.pattern.count { it.startsWith("{") } }) {
            if (r.method != method || r.pattern.size != segs.size) continue
            val params = HashMap<String, String>()
            val match = r.pattern.indices.all { i ->
                val p = r.pattern[i]
                if (p.startsWith("{") && p.endsWith("}")) { params[p.trim('{', '}')] = segs[i]; true } else p == segs[i]
            }
            if (!match) continue
            val token = headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
            val user = tokens[token]?.let { users[it] }
            if (r.auth && user == null) throw Fail(401, SIGNED_OUT)
            return when (val out = r.handler(Req(method, path, params, query, body, raw, headers, user))) {
                is Reply -> out
                null, Unit -> Reply()
                else -> Reply(200, out)
            }
        }
        throw Fail(404, "Not found: $method $path")
    }

    companion object {
        const val SIGNED_OUT = "You've been signed out. Sign in again."
    }
}

/** Runs the stand-in alone: `WalletApiStubKt [port]`. */
fun main(args: Array<String>) {
    val stub = WalletApiStub(args.firstOrNull()?.toInt() ?: 18080).start()
    println("VelsaRel wallet stand-in on ${stub.url}")
    Thread.currentThread().join()
}
