// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine: the business
// account (Business.kt) — opening it, the dashboard (balance from payments received less the fee, this
// month's total against the limit until verified), pay links (a customer pays one: payLink), withdrawals to
// the owner's own number, the web dashboard's one-time link and verification; the merchant's store (MyStore.kt:
// open or closed, products, orders and their seller actions, stats) with "scan my website" and the import,
// the website being an outside host played here (site: its page, served at GET site/<host>); and the
// business's Discover listings (create, edit, pause, photos). Requests act for a business with the
// x-velsarel-business header; GET api/v1/transactions and POST api/v1/payouts answer for the wallet without it.
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.Reply
import com.velsarel.wallet.stubs.WalletApiStub.Req
import com.velsarel.wallet.stubs.WalletApiStub.Txn
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.Duration
import java.time.ZoneOffset
import java.util.Base64
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.roundToLong

class Biz(val id: String, val owner: User, var name: String, val code: String) {
    var balance = 0.0
    var verified = false
    var submitted = false
    val txns = mutableListOf<Txn>() // oldest first
    val links = LinkedHashMap<String, Double>() // pay link id -> amount
    var store: MutableMap<String, Any?>? = null // handle, name, status, currency
    val products = mutableListOf<BizProduct>()
    val orders = mutableListOf<BizOrder>()
    val listings = mutableListOf<BizListing>()
    var publishPass: String? = null
}

class BizProduct(val id: Long, val title: String, var price: Double, var offer: Double?, var status: String, var stock: Int, val photos: List<String>)

class BizOrder(
    val id: Long, var status: String, val total: Double, val method: String, val customer: String,
    val lines: List<Triple<String, Int, Double>>, val at: java.time.Instant, var refunded: Double = 0.0,
    val address: String? = null, val phone: String? = null, var releaseAt: java.time.Instant? = null,
)

class BizListing(
    val id: String, val category: String, var fields: MutableMap<String, Any?>, var active: Boolean = true,
    val photos: MutableList<String> = mutableListOf(), var review: String? = null,
)

/** Business state in one stand-in; tests reach it as `stub.business`. */
class BusinessStub {
    val byId = LinkedHashMap<String, Biz>()
    /** Outside websites by host: the page a "scan my store" reads. */
    val sites = HashMap<String, String>()
    val photos = HashMap<String, ByteArray>()
    var monthlyLimit = 2_000_000.0
    var feeMobile = 1.5
    var feeCard = 2.9
    var feeCrypto = 1.0
    var seq = 1000L
    fun of(u: User): Biz? = byId.values.firstOrNull { it.owner == u }
}

private val businesses = WeakHashMap<WalletApiStub, BusinessStub>()
val WalletApiStub.business: BusinessStub get() = synchronized(businesses) { businesses.getOrPut(this) { BusinessStub() } }

private fun money(v: Double) = "TZS " + "%,d".format(v.roundToLong())

// ── Test controls (what happens outside the app) ──

/** A business account opened as the app would open it. */
fun WalletApiStub.addBusiness(phone: String, name: String): Biz = synchronized(lock) {
    Biz(nextId("biz"), user(phone)!!, name, "vr-" + hex(6)).also { business.byId[it.id] = it }
}

/** A customer pays a pay link the app made (its url); the business gets it less the mobile-money fee. */
fun WalletApiStub.payLink(url: String, payer: String): Txn = synchronized(lock) {
    val id = url.substringAfterLast('/')
    val b = business.byId.values.first { id in it.links }
    val amount = b.links.remove(id)!!
    val fee = Math.round(amount * business.feeMobile) / 100.0
    b.balance += amount - fee
    Txn(nextId("txn"), "payment_link", "completed", amount, fee, "TZS", now(), payer).also { b.txns += it }
}

/** The owner opens a store on the web dashboard (status draft until opened). */
fun WalletApiStub.openStoreOnWeb(phone: String, name: String, handle: String) = synchronized(lock) {
    business.of(user(phone)!!)!!.store = mutableMapOf("handle" to handle, "name" to name, "status" to "draft", "currency" to "TZS")
}

/** A product added on the web dashboard. */
fun WalletApiStub.bizProduct(phone: String, title: String, price: Double, stock: Int, status: String = "active"): BizProduct = synchronized(lock) {
    BizProduct(++business.seq, title, price, null, status, stock, emptyList()).also { business.of(user(phone)!!)!!.products += it }
}

/** A buyer's order to the store; lines are (title, qty, line total). */
fun WalletApiStub.bizOrder(
    phone: String, customer: String, lines: List<Triple<String, Int, Double>>, method: String = "pickup",
    status: String = "pending", address: String? = null, buyerPhone: String? = null,
): BizOrder = synchronized(lock) {
    val b = business.of(user(phone)!!)!!
    val o = BizOrder(++business.seq, status, lines.sumOf { it.third }, method, customer, lines, now(), address = address, phone = buyerPhone)
    if (status == "completed") b.balance += o.total
    o.also { b.orders += it }
}

// ── Routes ──

internal fun WalletApiStub.businessRoutes() {
    val s = business
    fun Req.owned(): Biz? = s.of(me)
    fun Req.biz(): Biz {
        val id = headers["x-velsarel-business"] ?: throw Fail(400, "Say which business this is for.")
        return s.byId[id]?.takeIf { it.owner == me } ?: throw Fail(403, "That isn't your business.")
    }
    fun monthIn(b: Biz): Double {
        val start = now().atOffset(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC)
        return b.txns.filter { it.amount > 0 && !it.createdAt.isBefore(start) }.sumOf { it.amount }
    }
    fun account(b: Biz) = mapOf(
        "id" to b.id, "name" to b.name, "currency" to "TZS", "balance" to b.balance, "monthCollected" to monthIn(b),
        "monthlyLimit" to (if (b.verified) null else s.monthlyLimit), "verified" to b.verified,
        "verificationSubmitted" to b.submitted, "ownerPhone" to b.owner.phone,
        "fees" to mapOf("mobile" to s.feeMobile, "card" to s.feeCard, "crypto" to s.feeCrypto),
    )

    route("GET", "api/business") { account(owned() ?: throw Fail(404, "No business account yet.")) }
    route("POST", "api/business") {
        if (owned() != null) throw Fail(409, "You already have a business account.")
        val name = str("name")?.trim().orEmpty()
        if (name.length !in 2..80) throw Fail(400, "Give your business a name of 2 to 80 characters.")
        val b = Biz(nextId("biz"), me, name, "vr-" + hex(6))
        s.byId[b.id] = b
        mapOf("business" to account(b))
    }
    route("POST", "api/app/business") {
        owned() ?: throw Fail(404, "No business account yet.")
        mapOf("url" to "https://business.velsarel.example/auth/" + hex(16))
    }
    route("POST", "api/business/verification") {
        val b = owned() ?: throw Fail(404, "No business account yet.")
        if (!need("tin").matches(Regex("\\d{9,15}"))) throw Fail(400, "A TIN has 9 to 15 digits.")
        if (need("licence").trim().length !in 3..40) throw Fail(400, "Enter the licence number.")
        b.submitted = true
        Unit
    }
    route("POST", "api/v1/payment-links") {
        val b = biz()
        val amount = num("amount") ?: 0.0
        if (amount < 1) throw Fail(400, "Enter an amount.")
        val id = hex(8)
        b.links[id] = amount
        mapOf("url" to "${url}pay/$id", "amount" to amount)
    }
    val walletTxns = handler("GET", "api/v1/transactions")!!
    route("GET", "api/v1/transactions") {
        if (headers["x-velsarel-business"] == null) return@route walletTxns(this)
        mapOf("transactions" to biz().txns.asReversed().map {
            mapOf("id" to it.id, "status" to it.status, "amount" to it.amount, "fee" to it.fee, "currency" to it.currency,
                "createdAt" to iso(it.createdAt), "counterparty" to it.counterparty)
        })
    }
    val walletPayouts = handler("POST", "api/v1/payouts")!!
    route("POST", "api/v1/payouts") {
        if (headers["x-velsarel-business"] == null) return@route walletPayouts(this)
        val b = biz()
        val amount = num("amount") ?: 0.0
        val error = when {
            intl(need("phone")) != b.owner.phone -> "Withdrawals go to the owner's own number."
            amount < 1 -> "Enter an amount."
            amount > b.balance -> "Not enough balance. Available: ${money(b.balance)}"
            else -> null
        }
        if (error != null) return@route mapOf("results" to listOf(mapOf("ok" to false, "error" to error)))
        b.balance -= amount
        b.txns += Txn(nextId("txn"), "mobile_money_payout", "completed", -amount, 0.0, "TZS", now(), "${need("method")} · +${b.owner.phone}")
        mapOf("results" to listOf(mapOf("ok" to true)))
    }

    // ── My store ──
    fun Req.store(): MutableMap<String, Any?> = biz().store ?: throw Fail(404, "No store yet.")
    fun BizOrder.json() = mapOf(
        "id" to id, "status" to status, "currency" to "TZS", "total" to total, "refunded" to refunded, "delivery_fee" to 0.0,
        "discount" to 0.0, "method" to method, "address" to address, "phone" to phone, "customer_name" to customer,
        "answer_by" to (if (status == "pending") iso(at.plus(Duration.ofHours(48))) else null),
        "release_at" to releaseAt?.let(::iso),
        "lines" to lines.map { (t, q, total) -> mapOf("title" to t, "qty" to q, "line_total" to total) },
    )
    route("GET", "api/v1/shop/me/store") { mapOf("store" to biz().store) }
    route("PATCH", "api/v1/shop/me/store") {
        val st = store()
        val status = need("status")
        if (status !in setOf("active", "draft")) throw Fail(400, "A store is active or draft.")
        if (st["status"] == "suspended") throw Fail(409, "VelsaRel has paused this store.")
        st["status"] = status
        mapOf("store" to st)
    }
    route("GET", "api/v1/shop/me/stats") {
        val b = biz(); store()
        val month = now().minus(Duration.ofDays(30))
        mapOf("stats" to mapOf(
            "by_status" to b.orders.groupingBy { it.status }.eachCount(),
            "sales" to mapOf("month" to mapOf("sales" to b.orders.filter { it.at.isAfter(month) && it.status !in setOf("declined", "cancelled") }.sumOf { it.total - it.refunded })),
        ))
    }
    route("GET", "api/v1/shop/me/products") {
        store()
        mapOf("products" to biz().products.map {
            mapOf("id" to it.id, "title" to it.title, "photos" to it.photos, "price" to it.price, "offer_price" to it.offer,
                "status" to it.status, "variants" to listOf(mapOf("status" to "active", "stock" to it.stock)))
        })
    }
    route("PATCH", "api/v1/shop/me/products/{id}") {
        val p = biz().products.firstOrNull { it.id.toString() == params["id"] } ?: throw Fail(404, "No such product.")
        p.price = num("price") ?: p.price
        if (body.containsKey("offer_price")) p.offer = num("offer_price")
        Unit
    }
    route("GET", "api/v1/shop/me/orders") {
        store()
        mapOf("items" to biz().orders.asReversed().take(query["limit"]?.toIntOrNull() ?: 50).map { it.json() })
    }
    route("POST", "api/v1/shop/me/orders/{id}/{action}") {
        val b = biz()
        val o = b.orders.firstOrNull { it.id.toString() == params["id"] } ?: throw Fail(404, "No such order.")
        val action = params["action"]!!
        val next = when {
            action == "accept" && o.status == "pending" -> "confirmed"
            action == "decline" && o.status == "pending" -> "declined"
            action == "ship" && o.status == "confirmed" && o.method == "delivery" -> "on_the_way"
            action == "deliver" && o.status in setOf("confirmed", "on_the_way") -> "delivered"
            action == "cancel" && o.status in setOf("confirmed", "on_the_way", "delivered") -> "cancelled"
            action == "refund" && o.status == "completed" && o.refunded < o.total -> "completed"
            else -> throw Fail(409, "This order can't take that step now.")
        }
        if (action == "refund") {
            val amount = num("amount") ?: 0.0
            if (amount <= 0 || amount > o.total - o.refunded + 0.001) throw Fail(400, "Refund at most ${money(o.total - o.refunded)}.")
            if (amount > b.balance) throw Fail(409, "Not enough balance. Available: ${money(b.balance)}")
            b.balance -= amount
            o.refunded += amount
        }
        if (next == "delivered") o.releaseAt = now().plus(Duration.ofDays(3))
        o.status = next
        mapOf("order" to o.json())
    }

    // ── Scan my website and import ──
    fun host(url: String) = url.trim().substringAfter("://").substringBefore('/').lowercase()
    route("GET", "site/{host}", auth = false) {
        Reply(200, bytes = (s.sites[params["host"]!!.lowercase()] ?: throw Fail(404, "No such site.")).toByteArray(), type = "text/html")
    }
    route("POST", "api/v1/shop/me/import/scan") {
        val b = biz(); store()
        val h = host(need("url"))
        val page = s.sites[h] ?: throw Fail(422, "Solo couldn't open $h. Check the address.")
        val ld = Regex("<script type=\"application/ld\\+json\">(.*?)</script>", RegexOption.DOT_MATCHES_ALL).find(page)?.groupValues?.get(1)
            ?: throw Fail(422, "Solo found no products on $h.")
        @Suppress("UNCHECKED_CAST")
        val items = (Json.parse(ld) as List<Map<String, Any?>>).map { p ->
            val price = ((p["offers"] as? Map<String, Any?>)?.get("price"))?.toString()?.toDoubleOrNull()
            Triple(p["name"].toString(), price, p)
        }
        val verified = page.contains("<meta name=\"velsarel-verify\" content=\"${b.code}\">")
        b.publishPass = if (verified || b.verified) "pp_" + hex(8) else null
        val mine = b.products.filter { it.status != "archived" }
        val add = items.filter { (t) -> mine.none { it.title == t } }
        val update = items.mapNotNull { (t, price) -> mine.firstOrNull { it.title == t && price != null && it.price != price }?.let { it to price!! } }
        val adds: List<Map<String, Any?>> = add.map { (t, price, p) ->
            val offers = p["offers"] as? Map<*, *>
            mapOf("title" to t, "description" to p["description"], "price" to price, "source_price" to (price?.let(::money) ?: "? ${offers?.get("price")}"),
                "images" to (p["image"] as? List<*> ?: emptyList<Any?>()), "collection" to p["category"])
        }
        val updates: List<Map<String, Any?>> = update.map { (p, price) ->
            mapOf("id" to p.id, "title" to p.title, "price" to price, "was" to mapOf("price" to p.price, "offer_price" to p.offer),
                "clear_badge" to false, "big" to (abs(price - p.price) / p.price > 0.5))
        }
        val unchanged: Int = items.count { (t, price) -> mine.any { it.title == t && it.price == price } }
        val gone: List<Map<String, Any?>> = mine.filter { p -> items.none { it.first == p.title } }.map { mapOf("title" to it.title) }
        mapOf(
            "source" to "json-ld", "host" to h, "verified" to verified, "code" to b.code, "ai" to false, "publish_pass" to b.publishPass,
            "plan" to mapOf("add" to adds, "update" to updates, "unchanged" to unchanged, "gone" to gone),
        )
    }
    route("POST", "api/v1/shop/me/import") {
        val b = biz(); store()
        @Suppress("UNCHECKED_CAST")
        val items = (list("items") ?: throw Fail(400, "Missing items.")) as List<Map<String, Any?>>
        if (items.size > 20) throw Fail(400, "Send at most 20 products at a time.")
        @Suppress("UNCHECKED_CAST")
        val publish = body["publish"] as? Map<String, Any?>
        val stock = (publish?.get("stock") as? Number)?.toInt() ?: 0
        if (publish != null && (publish["pass"] != b.publishPass || b.publishPass == null)) throw Fail(403, "Scan your website again to put products on sale.")
        if (publish != null && stock !in 1..10_000) throw Fail(400, "Stock must be a whole number from 1 to 10,000.")
        mapOf("results" to items.map { i ->
            val title = i["title"]?.toString().orEmpty()
            val price = (i["price"] as? Number)?.toDouble() ?: 0.0
            if (title.isBlank() || price <= 0) return@map mapOf("title" to title, "ok" to false, "error" to "Give it a name and a price.", "skipped_photos" to 0)
            val images = (i["images"] as? List<*>).orEmpty().map { it.toString() }
            val jpeg = images.filter { it.lowercase().endsWith(".jpg") || it.lowercase().endsWith(".jpeg") }
            b.products += BizProduct(++s.seq, title, price, (i["offer_price"] as? Number)?.toDouble(), if (publish != null) "active" else "draft", if (publish != null) stock else 0, jpeg)
            mapOf("title" to title, "ok" to true, "skipped_photos" to images.size - jpeg.size)
        })
    }

    // ── The business's Discover listings ──
    val health = setOf("pharmacy", "telehealth", "doctor")
    fun BizListing.json(b: Biz) = fields + mapOf(
        "id" to id, "category" to category, "active" to active, "business_id" to b.id, "business_name" to b.name,
        "currency" to "TZS", "verified" to b.verified, "photos" to photos.map { "api/v1/market/photos/$it" },
        "review" to review?.let { mapOf("status" to it) },
    )
    fun Req.listing(): Pair<Biz, BizListing> = biz().let { b -> b to (b.listings.firstOrNull { it.id == params["id"] } ?: throw Fail(404, "No such listing.")) }
    fun Req.checked(category: String): MutableMap<String, Any?> {
        val f = body.filterKeys { it in setOf("title", "description", "town", "price", "kind", "hours", "license", "phone", "address") }.toMutableMap()
        if ((f["title"]?.toString()?.trim()?.length ?: 3) < 3) throw Fail(400, "Give it a title of at least 3 characters.")
        if ((f["town"]?.toString()?.trim()?.length ?: 2) < 2) throw Fail(400, "Say which town or area.")
        if (category != "pharmacy" && ((f["price"] as? Number)?.toDouble() ?: 1.0) < 1) throw Fail(400, "Enter a price.")
        return f
    }
    route("GET", "api/v1/market/me/listings") { biz().let { b -> mapOf("listings" to b.listings.map { it.json(b) }) } }
    route("POST", "api/v1/market/me/listings") {
        val b = biz()
        val category = need("category")
        if (category !in setOf("service", "stay", "rental", "farm", "pharmacy")) throw Fail(400, "Pick a category.")
        val f = checked(category)
        if (listOf("title", "town").any { f[it] == null }) throw Fail(400, "Give it a title and a town.")
        val l = BizListing(nextId("lst"), category, f)
        if (category in health || f["kind"] in health) {
            if (f["license"] == null) throw Fail(400, "Add the licence number and who issued it.")
            l.review = "pending"
        }
        b.listings += l
        mapOf("listing" to l.json(b))
    }
    route("PATCH", "api/v1/market/me/listings/{id}") {
        val (b, l) = listing()
        l.fields.putAll(checked(l.category))
        if (body.containsKey("license")) l.review = "pending"
        if (body.containsKey("active")) l.active = bool("active")
        mapOf("listing" to l.json(b))
    }
    route("GET", "api/v1/market/me/listings/{id}/photos") { mapOf("photos" to listing().second.photos.map { "api/v1/market/photos/$it" }) }
    route("POST", "api/v1/market/me/listings/{id}/photos") {
        val l = listing().second
        if (l.photos.size >= 4) throw Fail(400, "A listing holds at most 4 photos.")
        val jpeg = runCatching { Base64.getDecoder().decode(need("jpeg")) }.getOrNull()
        if (jpeg == null || jpeg.size < 3 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) throw Fail(400, "Send the photo as a JPEG.")
        val id = nextId("ph")
        s.photos[id] = jpeg
        l.photos += id
        Unit
    }
    route("DELETE", "api/v1/market/me/listings/{id}/photos/{photo}") {
        if (!listing().second.photos.remove(params["photo"])) throw Fail(404, "No such photo.")
        Unit
    }
    route("GET", "api/v1/market/photos/{photo}", auth = false) {
        Reply(200, bytes = s.photos[params["photo"]] ?: throw Fail(404, "No such photo."), type = "image/jpeg")
    }
}
