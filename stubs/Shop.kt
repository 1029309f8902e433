// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine: the shop
// for buyers (Shop.kt) under api/v1/shop. It keeps the catalogue (stores, products and their variants with
// stock: the same stores a seller manages under api/v1/shop/me), each customer's bag, discount codes, the
// checkout (one hold on the wallet for the whole bag, one order per store, safe to retry with the same
// key), the buyer's steps on an order (cancel releases the hold and restocks; confirm pays the shop;
// report keeps the money held) and the shops' messages with a per-shop stop. Sellers' steps (accept, ship,
// deliver) are test controls here: Catalogue.move.
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.Reply
import com.velsarel.wallet.stubs.WalletApiStub.Req
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.Instant
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.roundToLong

class Catalogue {
    class Store(
        val id: Int, val handle: String, val name: String, val town: String, val pickup: Boolean, var deliveryFee: Double?,
        val description: String = "", val whatsapp: String? = null,
    ) {
        /** Discount codes: CODE -> percent off the store's items. */
        val codes = HashMap<String, Double>()
        /** Collections: title -> product ids. */
        val collections = LinkedHashMap<String, List<Int>>()
        /** What the shop has been paid for completed orders. */
        var paid = 0.0
    }

    class Variant(val id: Int, var price: Double, var stock: Int, val options: List<Pair<String, String>>, var compareAt: Double? = null)

    class Product(
        val id: Int, val store: Store, val title: String, val category: String, val variants: List<Variant>,
        val description: String = "", val unit: String? = null, var active: Boolean = true,
    )

    class Line(val variant: Variant, val product: Product, val qty: Int, val total: Double)

    class Order(
        val id: Int, val reference: String, val buyer: User, val store: Store, var status: String, val lines: List<Line>,
        val itemsTotal: Double, val deliveryFee: Double, val discount: Double, val code: String?, val total: Double,
        val method: String, val address: String?, val phone: String?, val createdAt: Instant, val answerBy: Instant,
    ) {
        var refunded = 0.0
        var problem: String? = null
        var releaseAt: Instant? = null
        val events = mutableListOf<Triple<String?, String, Instant>>()
    }

    class Message(val store: Store, val body: String, val at: Instant)

    val categories = listOf(
        Triple("food", "Food", "Chakula"), Triple("fashion", "Fashion", "Mitindo"), Triple("beauty", "Beauty", "Urembo"),
        Triple("health", "Health", "Afya"), Triple("baby", "Baby", "Watoto"), Triple("farm", "Farm", "Shamba"),
        Triple("home", "Home", "Nyumbani"),
    )
    val stores = mutableListOf<Store>()
    val products = mutableListOf<Product>()
    val orders = mutableListOf<Order>()
    /** Each customer's bag: variant id -> quantity, in the order added. */
    val bags = WeakHashMap<User, LinkedHashMap<Int, Int>>()
    val inbox = WeakHashMap<User, MutableList<Message>>()
    val stopped = WeakHashMap<User, MutableSet<Int>>()
    /** Checkout keys already used: key -> (the request's stores, the answer). */
    val checkouts = HashMap<String, Pair<Any?, Map<String, Any?>>>()
    private val ids = HashMap<String, Int>()
    private var seq = 100

    fun next() = ++seq
    /** A stable id for an attribute ("a:Size") or a value ("v:Size=M"). */
    fun idOf(key: String) = ids.getOrPut(key) { ids.size + 1 }
    fun bag(u: User) = bags.getOrPut(u) { LinkedHashMap() }

    // ── Test controls (call under the stub's lock, or through WalletApiStub.shop { … }) ──

    fun addStore(handle: String, name: String, pickup: Boolean = true, deliveryFee: Double? = null, town: String = "Dar es Salaam",
                 description: String = "", whatsapp: String? = null) =
        Store(next(), handle, name, town, pickup, deliveryFee, description, whatsapp).also { stores += it }

    /** A product; each variant is (price, stock, options as "Attribute" to "Value"). */
    fun addProduct(store: Store, title: String, category: String, vararg variants: Triple<Double, Int, List<Pair<String, String>>>,
                   description: String = "", unit: String? = null): Product =
        Product(next(), store, title, category, variants.map { (p, s, o) -> Variant(next(), p, s, o) }, description, unit).also { products += it }

    fun variant(id: Int) = products.flatMap { it.variants }.firstOrNull { it.id == id }
    fun productOf(v: Variant) = products.first { v in it.variants }
}

private val catalogues = WeakHashMap<WalletApiStub, Catalogue>()
val WalletApiStub.catalogue: Catalogue get() = synchronized(catalogues) { catalogues.getOrPut(this) { Catalogue() } }

/** Runs [block] on the catalogue under the stub's lock. */
fun <T> WalletApiStub.shop(block: Catalogue.() -> T): T = synchronized(lock) { catalogue.block() }

/** The seller's step on an order, as the seller side would make it: confirmed, on_the_way, delivered, declined. */
fun WalletApiStub.moveOrder(id: Int, to: String) = shop {
    val o = orders.first { it.id == id }
    if (to == "declined") release(o, "declined") else step(o, to)
    if (to == "delivered") o.releaseAt = now().plusSeconds(3 * 24 * 3600)
}

/** A shop's message to a customer; a shop the customer stopped can't reach them. */
fun WalletApiStub.shopMessage(store: Catalogue.Store, phone: String, body: String): Boolean = shop {
    val u = user(phone)!!
    if (store.id in stopped.getOrPut(u) { mutableSetOf() }) false else { inbox.getOrPut(u) { mutableListOf() } += Catalogue.Message(store, body, now()); true }
}

private fun round2(v: Double) = (v * 100).roundToLong() / 100.0

private fun WalletApiStub.step(o: Catalogue.Order, to: String) {
    o.events += Triple(o.status, to, now()); o.status = to
}

/** Ends an order without payment: the hold goes back to the wallet and the items back in stock. */
private fun WalletApiStub.release(o: Catalogue.Order, to: String) {
    o.buyer.main.reserved -= o.total - o.refunded
    o.refunded = o.total
    o.lines.forEach { it.variant.stock += it.qty }
    step(o, to)
}

private fun Catalogue.productJson(p: Catalogue.Product) = mapOf(
    "id" to p.id, "title" to p.title, "description" to p.description, "unit" to p.unit, "photos" to emptyList<String>(),
    "variants" to p.variants.map { v ->
        mapOf(
            "id" to v.id, "value_ids" to v.options.map { (a, x) -> idOf("v:$a=$x") },
            "options" to v.options.map { (a, x) -> mapOf("attribute_id" to idOf("a:$a"), "attribute" to a, "value_id" to idOf("v:$a=$x"), "value" to x) },
            "unit_price" to v.price, "compare_at" to v.compareAt, "stock" to v.stock, "in_stock" to (v.stock > 0),
        )
    },
    "store" to mapOf("handle" to p.store.handle, "name" to p.store.name, "town" to p.store.town),
)

/** The bag's lines grouped by store, as the app reads them. */
private fun Catalogue.bagJson(u: User): Map<String, Any?> {
    val lines = bag(u).mapNotNull { (vid, qty) -> variant(vid)?.let { it to qty } }
    return mapOf("stores" to lines.groupBy { productOf(it.first).store }.map { (s, ls) ->
        mapOf(
            "store_id" to s.id, "handle" to s.handle, "name" to s.name, "pickup" to s.pickup, "delivery_fee" to s.deliveryFee,
            "items_total" to round2(ls.sumOf { (v, q) -> v.price * q }),
            "lines" to ls.map { (v, q) ->
                val p = productOf(v)
                mapOf(
                    "variant_id" to v.id, "product_id" to p.id, "title" to p.title, "options" to v.options.joinToString(", ") { it.second },
                    "qty" to q, "line_total" to round2(v.price * q), "stock" to v.stock, "available" to (p.active && q <= v.stock),
                )
            },
        )
    })
}

private fun WalletApiStub.orderJson(o: Catalogue.Order) = mapOf(
    "id" to o.id, "reference" to o.reference, "status" to o.status,
    "store" to mapOf("id" to o.store.id, "handle" to o.store.handle, "name" to o.store.name),
    "items_total" to o.itemsTotal, "delivery_fee" to o.deliveryFee, "discount" to o.discount, "discount_code" to o.code,
    "total" to o.total, "refunded" to o.refunded, "method" to o.method, "address" to o.address, "phone" to o.phone,
    "problem" to o.problem, "created_at" to iso(o.createdAt), "release_at" to o.releaseAt?.let(::iso), "answer_by" to iso(o.answerBy),
    "lines" to o.lines.map { mapOf("variant_id" to it.variant.id, "title" to it.product.title, "options" to it.variant.options.joinToString(", ") { o -> o.second }, "qty" to it.qty, "line_total" to it.total) },
    "events" to o.events.map { (from, to, at) -> mapOf("from" to from, "to" to to, "at" to iso(at)) },
)

private fun Catalogue.discount(s: Catalogue.Store, code: String, items: Double): Double =
    s.codes[code.trim().uppercase()]?.let { round2(items * it / 100) } ?: throw Fail(400, "That code isn't valid for this shop.")

internal fun WalletApiStub.shopRoutes() {
    val c = catalogue
    fun Req.int(k: String) = params[k]?.toIntOrNull() ?: throw Fail(404, "Not found.")
    fun Req.order() = c.orders.firstOrNull { it.id == int("id") && it.buyer == me } ?: throw Fail(404, "That order isn't yours.")
    fun Req.store() = c.stores.firstOrNull { it.handle == params["handle"] } ?: throw Fail(404, "That shop isn't here.")
    fun live() = c.products.filter { it.active }

    route("GET", "api/v1/shop/stores") { mapOf("stores" to c.stores.take(str("limit")?.toIntOrNull() ?: 50).map { mapOf("handle" to it.handle, "name" to it.name) }) }
    route("GET", "api/v1/shop/categories") {
        mapOf("categories" to c.categories.map { (id, en, sw) -> mapOf("id" to id, "name" to en, "name_sw" to sw, "count" to live().count { it.category == id }) })
    }
    route("GET", "api/v1/shop/products") {
        val q = str("q")?.lowercase()
        mapOf("products" to live().filter { p ->
            (str("category") == null || p.category == str("category")) && (q == null || q in p.title.lowercase() || q in p.description.lowercase())
        }.map { c.productJson(it) })
    }
    route("GET", "api/v1/shop/products/{id}") {
        mapOf("product" to c.productJson(live().firstOrNull { it.id == int("id") } ?: throw Fail(404, "This item isn't on sale.")))
    }
    route("GET", "api/v1/shop/stores/{handle}") {
        val s = store()
        mapOf("store" to mapOf(
            "id" to s.id, "handle" to s.handle, "name" to s.name, "description" to s.description, "town" to s.town,
            "whatsapp_button" to (s.whatsapp != null), "whatsapp_number" to s.whatsapp, "pickup" to s.pickup, "delivery_fee" to s.deliveryFee,
            "collections" to s.collections.entries.mapIndexed { i, (t, ids) -> mapOf("id" to i + 1, "title" to t, "product_ids" to ids) },
        ))
    }
    route("GET", "api/v1/shop/stores/{handle}/products") { val s = store(); mapOf("products" to live().filter { it.store == s }.map { c.productJson(it) }) }

    // ── The bag ──
    route("GET", "api/v1/shop/cart") { c.bagJson(me) }
    route("POST", "api/v1/shop/cart/items") {
        val v = num("variant_id")?.toInt()?.let(c::variant)?.takeIf { c.productOf(it).active } ?: throw Fail(409, "This item isn't on sale.")
        val qty = (c.bag(me)[v.id] ?: 0) + (num("qty")?.toInt()?.takeIf { it > 0 } ?: throw Fail(400, "Missing qty."))
        if (qty > v.stock) return@route Reply(409, mapOf("error" to if (v.stock == 0) "Sold out." else "Only ${v.stock} left.", "code" to "out_of_stock"))
        c.bag(me)[v.id] = qty
        c.bagJson(me)
    }
    route("PUT", "api/v1/shop/cart/items/{variant}") {
        val qty = num("qty")?.toInt()?.takeIf { it >= 0 } ?: throw Fail(400, "Missing qty.")
        if (qty == 0) c.bag(me).remove(int("variant")) else if (int("variant") in c.bag(me)) c.bag(me)[int("variant")] = qty else throw Fail(404, "That isn't in your bag.")
        c.bagJson(me)
    }
    route("POST", "api/v1/shop/cart/discount") {
        val s = c.stores.firstOrNull { it.id == num("store_id")?.toInt() } ?: throw Fail(404, "That shop isn't here.")
        val items = c.bag(me).entries.mapNotNull { (vid, q) -> c.variant(vid)?.takeIf { c.productOf(it).store == s }?.let { it.price * q } }.sum()
        mapOf("discount" to c.discount(s, need("code"), items))
    }

    // ── Checkout: one hold for the whole bag, one order per store ──
    route("POST", "api/v1/shop/checkout") {
        val u = me
        val key = need("key")
        val asked = list("stores").orEmpty().map { it as? Map<*, *> ?: throw Fail(400, "Bad stores.") }
        c.checkouts[key]?.let { (req, answer) -> if (req == asked) return@route answer else throw Fail(409, "This checkout key was already used for another checkout.") }
        if (asked.isEmpty()) throw Fail(400, "Your bag is empty.")
        class Part(val s: Catalogue.Store, val lines: List<Catalogue.Line>, val fee: Double, val off: Double, val total: Double, val want: Map<*, *>)
        val parts = asked.map { a ->
            val s = c.stores.firstOrNull { it.id == (a["store_id"] as? Number)?.toInt() } ?: throw Fail(404, "That shop isn't here.")
            val lines = c.bag(u).mapNotNull { (vid, q) -> c.variant(vid)?.let { v -> Catalogue.Line(v, c.productOf(v), q, round2(v.price * q)) } }.filter { it.product.store == s }
            if (lines.isEmpty()) throw Fail(400, "Your bag has nothing from ${s.name}.")
            if (lines.any { !it.product.active || it.qty > it.variant.stock }) return@route Reply(409, mapOf("error" to "Something in your bag isn't available in that quantity.", "code" to "out_of_stock"))
            val delivery = a["method"] == "delivery"
            if (delivery && s.deliveryFee == null || !delivery && !s.pickup) throw Fail(400, "${s.name} doesn't offer that.")
            if (delivery && ((a["address"] as? String)?.trim()?.length ?: 0) < 5) throw Fail(400, "Add a delivery address for ${s.name}.")
            if (delivery && ((a["phone"] as? String)?.count(Char::isDigit) ?: 0) !in 9..15) throw Fail(400, "Add a phone number for the ${s.name} delivery.")
            val items = round2(lines.sumOf { it.total })
            val fee = if (delivery) s.deliveryFee!! else 0.0
            val off = (a["code"] as? String)?.let { c.discount(s, it, items) } ?: 0.0
            Part(s, lines, fee, off, round2(items + fee - off), a)
        }
        if (parts.any { abs(((it.want["expected_total"] as? Number)?.toDouble() ?: -1.0) - it.total) > 0.005 }) {
            return@route Reply(409, mapOf(
                "error" to "Prices changed since you opened your cart. Check the new total and try again.", "code" to "prices_changed",
                "stores" to parts.map { mapOf("store_id" to it.s.id, "items_total" to round2(it.lines.sumOf { l -> l.total }), "delivery_fee" to it.fee, "discount" to it.off, "total" to it.total) },
            ))
        }
        val line = u.main
        if (line.balance - line.reserved < parts.sumOf { it.total } - 0.000001) throw Fail(402, "Not enough money in your wallet.")
        val orders = parts.map { p ->
            line.reserved += p.total
            p.lines.forEach { it.variant.stock -= it.qty; c.bag(u).remove(it.variant.id) }
            val id = c.next()
            Catalogue.Order(
                id, "VS-$id", u, p.s, "pending", p.lines, round2(p.lines.sumOf { it.total }), p.fee, p.off,
                (p.want["code"] as? String)?.takeIf { p.off > 0 }, p.total, if (p.want["method"] == "delivery") "delivery" else "pickup",
                p.want["address"] as? String, p.want["phone"] as? String, now(), now().plusSeconds(48 * 3600),
            ).also { it.events += Triple(null, "pending", now()); c.orders += it }
        }
        mapOf("reference" to "CO-${c.next()}", "orders" to orders.map { orderJson(it) }).also { c.checkouts[key] = asked to it }
    }

    // ── The buyer's orders ──
    route("GET", "api/v1/shop/orders") { mapOf("orders" to c.orders.filter { it.buyer == me }.reversed().map { orderJson(it) }) }
    route("GET", "api/v1/shop/orders/{id}") { mapOf("order" to orderJson(order())) }
    route("POST", "api/v1/shop/orders/{id}/{action}") {
        val o = order()
        val open = o.status in setOf("confirmed", "on_the_way", "delivered") && o.problem == null
        when (params["action"]) {
            "cancel" -> if (o.status == "pending") release(o, "cancelled") else throw Fail(409, "The shop has accepted this order. Report a problem instead.")
            "confirm" -> {
                if (!open) throw Fail(409, "This order can't be confirmed now.")
                val held = o.total - o.refunded
                o.buyer.main.reserved -= held
                post(o.buyer, "shop_payment", -held, o.buyer.currency, o.store.name)
                o.store.paid += held
                step(o, "completed")
            }
            "report" -> {
                if (!open) throw Fail(409, "This order can't be reported now.")
                o.problem = str("problem")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "Say what went wrong.")
            }
            else -> throw Fail(404, "Not found.")
        }
        mapOf("order" to orderJson(o))
    }

    // ── Messages from shops ──
    route("GET", "api/v1/shop/inbox") {
        val off = c.stopped.getOrPut(me) { mutableSetOf() }
        mapOf("items" to c.inbox[me].orEmpty().groupBy { it.store }.map { (s, ms) -> ms.maxBy { it.at } to s }.sortedByDescending { it.first.at }.map { (m, s) ->
            mapOf("store_id" to s.id, "store_name" to s.name, "body" to m.body, "at" to iso(m.at), "stopped" to (s.id in off))
        })
    }
    route("POST", "api/v1/shop/inbox/{store}/{action}") {
        val off = c.stopped.getOrPut(me) { mutableSetOf() }
        when (params["action"]) { "stop" -> off += int("store"); "allow" -> off -= int("store"); else -> throw Fail(404, "Not found.") }
        emptyMap<String, Any?>()
    }
}
