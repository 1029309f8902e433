/*
 * Turns Shop API JSON objects into immutable data classes, and works out per-store checkout
 * totals, blocking problems and variant choice on the device. The parse functions store, product,
 * cart and order read ids with getInt, so a missing id throws, while most other fields fall back
 * to defaults or null. Cart and Choice are used together, one store at a time, by total and
 * problems. attributes, variantFor and exists share a picked map from attribute id to value id and
 * serve a variant picker.
 */
package com.velsarel.wallet

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Typed shapes for the Shop API, their parsing, and the small bits of cart
 * and variant logic the app works out for itself.
 */
object ShopModel {

    /**
     * label uses nameSw only when Sw.on is true and nameSw is non-empty; otherwise it falls back
     * to name.
     */
    data class Category(val id: String, val name: String, val nameSw: String, val count: Int) {
        val label get() = if (Sw.on && nameSw.isNotEmpty()) nameSw else name
    }

    data class Store(
        val id: Int,
        val handle: String,
        val name: String,
        val description: String,
        val town: String,
        val logo: String?,
        val whatsapp: Boolean,
        val whatsappNumber: String?,
        val whatsappMessage: String?,
        val pickup: Boolean,
        val deliveryFee: Double?,
        val collections: List<Collection>,
    )

    data class Collection(val id: Int, val title: String, val productIds: List<Int>)

    data class Option(val attributeId: Int, val attribute: String, val valueId: Int, val value: String)

    /**
     * valueIds is what variantFor and exists match against, while options supplies attribute names
     * to attributes(), so variant matching relies on the two listing the same values.
     */
    data class Variant(
        val id: Int,
        val valueIds: List<Int>,
        val options: List<Option>,
        val unitPrice: Double,
        val compareAt: Double?,
        val stock: Int,
        val inStock: Boolean,
    )

    /**
     * Store fields are copied flat from the order's nested store object. For lead, variants priced
     * 5000 in stock, 3000 out of stock and 4000 in stock give the 4000 one, and ties go to the
     * earliest because minByOrNull keeps the first minimum. A product with no variants has a null
     * lead.
     */
    data class Product(
        val id: Int,
        val title: String,
        val description: String,
        val unit: String?,
        val badge: String?,
        val photos: List<String>,
        val variants: List<Variant>,
        val storeHandle: String,
        val storeName: String,
        val storeTown: String,
    ) {
        /** The variant shown before anyone has chosen: the cheapest in stock, else the first. */
        val lead: Variant? get() = variants.filter { it.inStock }.minByOrNull { it.unitPrice }
            ?: variants.firstOrNull()
    }

    /**
     * available defaults to true when the field is missing, and problems reports every line where
     * it is false.
     */
    data class CartLine(
        val variantId: Int,
        val productId: Int,
        val title: String,
        val options: String,
        val photo: String?,
        val qty: Int,
        val lineTotal: Double,
        val stock: Int,
        val available: Boolean,
    )

    /**
     * A null deliveryFee counts as 0 in total when delivering.
     */
    data class CartStore(
        val storeId: Int,
        val handle: String,
        val name: String,
        val pickup: Boolean,
        val deliveryFee: Double?,
        val lines: List<CartLine>,
        val itemsTotal: Double,
    )

    data class Cart(val stores: List<CartStore>) {
        /**
         * Counts units, not lines: two lines with qty 2 and 3 give 5.
         */
        val count get() = stores.sumOf { it.lines.sumOf { l -> l.qty } }
    }

    data class InboxItem(val storeId: Int, val storeName: String, val body: String, val at: String, val stopped: Boolean)

    data class OrderLine(val variantId: Int, val title: String, val options: String, val qty: Int, val lineTotal: Double)
    data class OrderEvent(val from: String?, val to: String, val at: String)

    /**
     * Money fields default to 0.0 when absent. storeId is 0 when there is no store object.
     */
    data class Order(
        val id: Int,
        val reference: String,
        val status: String,
        val storeId: Int,
        val storeHandle: String,
        val storeName: String,
        val itemsTotal: Double,
        val deliveryFee: Double,
        val discount: Double,
        val discountCode: String?,
        val total: Double,
        val refunded: Double,
        val method: String,
        val address: String?,
        val phone: String?,
        val problem: String?,
        val createdAt: String,
        val releaseAt: String?,
        val answerBy: String?,
        val lines: List<OrderLine>,
        val events: List<OrderEvent>,
    )

    /**
     * What the customer chose for one store at checkout: delivery or pickup,
     * the contact details and note, and the discount code.
     */
    data class Choice(
        val delivery: Boolean,
        val address: String = "",
        val phone: String = "",
        val note: String = "",
        val code: String = "",
        /** Discount to take off this store's total, if any. */
        val discount: Double? = null,
    )

    data class NewTotal(val storeId: Int, val itemsTotal: Double, val deliveryFee: Double, val discount: Double, val total: Double)

    // ── Parsing ──────────────────────────────────────────────────────

    fun store(o: JSONObject) = Store(
        id = o.getInt("id"),
        handle = o.getString("handle"),
        name = o.optString("name"),
        description = o.optString("description"),
        town = o.optString("town"),
        logo = o.s("logo_photo"),
        whatsapp = o.optBoolean("whatsapp_button"),
        whatsappNumber = o.s("whatsapp_number"),
        whatsappMessage = o.s("whatsapp_message"),
        pickup = o.optBoolean("pickup"),
        deliveryFee = o.d("delivery_fee"),
        collections = o.optJSONArray("collections").objects().map {
            // Each collection needs an id, or getInt throws and the whole store parse fails.
            Collection(it.getInt("id"), it.optString("title"), it.optJSONArray("product_ids").ints())
        },
    )

    fun product(o: JSONObject): Product {
        // A missing store object becomes an empty one, so the store fields come out as empty
        // strings instead of throwing.
        val store = o.optJSONObject("store") ?: JSONObject()
        return Product(
            id = o.getInt("id"),
            title = o.optString("title"),
            description = o.optString("description"),
            unit = o.s("unit"),
            badge = o.s("badge"),
            photos = o.optJSONArray("photos").strings(),
            variants = o.optJSONArray("variants").objects().map { v ->
                Variant(
                    id = v.getInt("id"),
                    valueIds = v.optJSONArray("value_ids").ints(),
                    options = v.optJSONArray("options").objects().map {
                        // attribute_id and value_id are required, so one bad option fails the
                        // whole product.
                        Option(it.getInt("attribute_id"), it.optString("attribute"), it.getInt("value_id"), it.optString("value"))
                    },
                    unitPrice = v.optDouble("unit_price", 0.0),
                    compareAt = v.d("compare_at"),
                    stock = v.optInt("stock"),
                    inStock = v.optBoolean("in_stock"),
                )
            },
            storeHandle = store.optString("handle"),
            storeName = store.optString("name"),
            storeTown = store.optString("town"),
        )
    }

    /**
     * store_id and each line's variant_id are required. Other cart fields default to zero, empty
     * or true.
     */
    fun cart(o: JSONObject) = Cart(
        o.optJSONArray("stores").objects().map { s ->
            CartStore(
                storeId = s.getInt("store_id"),
                handle = s.optString("handle"),
                name = s.optString("name"),
                pickup = s.optBoolean("pickup"),
                deliveryFee = s.d("delivery_fee"),
                lines = s.optJSONArray("lines").objects().map { l ->
                    CartLine(
                        variantId = l.getInt("variant_id"),
                        productId = l.optInt("product_id"),
                        title = l.optString("title"),
                        options = l.optString("options"),
                        photo = l.s("photo"),
                        qty = l.optInt("qty"),
                        lineTotal = l.optDouble("line_total", 0.0),
                        stock = l.optInt("stock"),
                        available = l.optBoolean("available", true),
                    )
                },
                itemsTotal = s.optDouble("items_total", 0.0),
            )
        },
    )

    fun order(o: JSONObject): Order {
        // As in product, a missing store object is replaced so the order still parses. Here
        // storeId reads 0.
        val store = o.optJSONObject("store") ?: JSONObject()
        return Order(
            id = o.getInt("id"),
            reference = o.optString("reference"),
            status = o.optString("status"),
            storeId = store.optInt("id"),
            storeHandle = store.optString("handle"),
            storeName = store.optString("name"),
            itemsTotal = o.optDouble("items_total", 0.0),
            deliveryFee = o.optDouble("delivery_fee", 0.0),
            discount = o.optDouble("discount", 0.0),
            discountCode = o.s("discount_code"),
            total = o.optDouble("total", 0.0),
            refunded = o.optDouble("refunded", 0.0),
            method = o.optString("method"),
            address = o.s("address"),
            phone = o.s("phone"),
            problem = o.s("problem"),
            createdAt = o.optString("created_at"),
            releaseAt = o.s("release_at"),
            answerBy = o.s("answer_by"),
            lines = o.optJSONArray("lines").objects().map { l ->
                OrderLine(
                    variantId = l.optInt("variant_id"),
                    title = l.optString("title"),
                    options = l.optString("options"),
                    qty = l.optInt("qty"),
                    lineTotal = l.optDouble("line_total", 0.0),
                )
            },
            events = o.optJSONArray("events").objects().map { e ->
                OrderEvent(e.s("from"), e.optString("to"), e.optString("at"))
            },
        )
    }

    // ── Cart and variant logic ───────────────────────────────────────

    /**
     * One store's total: items, plus the delivery fee when delivering, less
     * the discount, rounded to two decimals.
     */
    fun total(s: CartStore, c: Choice): Double {
        // With itemsTotal 12000, deliveryFee 2000, delivery chosen and discount 1500, items is
        // 14000 and the result is 12500. With pickup chosen, the fee is left out and the result is
        // 10500.
        val items = s.itemsTotal + if (c.delivery) (s.deliveryFee ?: 0.0) else 0.0
        // Scaling by 100, rounding to a Long and dividing by 100.0 keeps two decimals: 1234.567
        // becomes 123457 and then 1234.57.
        return Math.round((items - (c.discount ?: 0.0)) * 100) / 100.0
    }

    /**
     * What blocks checkout for one store, said in the customer's words.
     */
    fun problems(s: CartStore, c: Choice): List<String> {
        val out = mutableListOf<String>()
        // Messages for unavailable lines come first, in line order, followed by the delivery
        // checks.
        for (l in s.lines.filter { !it.available })
            out += Sw.t("%s isn't available in that quantity. Lower it or remove it.", l.title)
        if (c.delivery) {
            // The address is trimmed before the length check, so "  12 " counts as 2 characters
            // and is reported.
            if (c.address.trim().length < 5) out += Sw.t("Add a delivery address for %s.", s.name)
            // Only digits are counted, so spaces, a leading plus or dashes don't matter. "+255 712
            // 345 678" has 12 digits and passes, while 8 or 16 digits fail. Pickup skips both this
            // check and the address check.
            val digits = c.phone.count { it.isDigit() }
            if (digits !in 9..15) out += Sw.t("Add a phone number for the %s delivery.", s.name)
        }
        return out
    }

    /** Distinct attributes present in a product, with the values that exist. */
    fun attributes(vs: List<Variant>): List<Triple<Int, String, List<Option>>> {
        // linkedMapOf keeps attributes in the order they first appear across variants. Each
        // attribute keeps the name from its first option, and repeated value ids are dropped, so
        // values also stay in first-seen order.
        val order = linkedMapOf<Int, Pair<String, MutableList<Option>>>()
        for (v in vs) for (o in v.options) {
            val entry = order.getOrPut(o.attributeId) { o.attribute to mutableListOf() }
            if (entry.second.none { it.valueId == o.valueId }) entry.second.add(o)
        }
        // Each Triple holds the attribute id, its name and its distinct options.
        return order.entries.map { Triple(it.key, it.value.first, it.value.second.toList()) }
    }

    /**
     * The variant the current selection arrives on — or null while it is
     * incomplete or matches none.
     */
    fun variantFor(vs: List<Variant>, picked: Map<Int, Int>): Variant? {
        val attrs = attributes(vs)
        // A product whose variants carry no options has nothing to pick, so its first variant is
        // returned at once.
        if (attrs.isEmpty()) return vs.firstOrNull()
        // Every attribute must have a pick before any match is tried; this assumes picked is keyed
        // by attribute id.
        if (picked.size != attrs.size) return null
        val want = picked.values.toSet()
        // Sets are compared, so order doesn't matter: picks {1→10, 2→21} match valueIds [21, 10],
        // but not a variant that also carries a third value id. Stock is not considered.
        return vs.firstOrNull { it.valueIds.toSet() == want }
    }

    /**
     * Whether some variant has this value together with everything chosen
     * for the other attributes.
     */
    fun exists(vs: List<Variant>, picked: Map<Int, Int>, attr: Int, value: Int): Boolean {
        // The pick for attr itself is dropped, so a value can be checked against the other
        // choices. With picked {1→10, 2→21}, checking attr 2 and value 22 asks whether some
        // variant holds both 22 and 10.
        val rest = picked.filterKeys { it != attr }.values
        return vs.any { v -> value in v.valueIds && rest.all { it in v.valueIds } }
    }

    /** Customer-facing label for an order status; unknown ones pass through. */
    fun status(s: String): String = Sw.t(mapOf(
        "placing" to "Placing",
        "payment_review" to "Checking payment",
        "pending" to "Waiting for the shop",
        "confirmed" to "Accepted",
        "on_the_way" to "On the way",
        "delivered" to "Delivered",
        "completed" to "Completed",
        "cancelled" to "Cancelled",
        "declined" to "Declined",
        "failed" to "Not paid",
        "refunded" to "Refunded",
    )[s] ?: s)

    /**
     * The ISO timestamp is converted to the Africa/Dar_es_Salaam zone and formatted as day, short
     * month, year and 24-hour time, with the locale chosen by Sw.on. Any parse or format failure
     * returns the input string unchanged.
     */
    fun date(iso: String): String = runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of("Africa/Dar_es_Salaam"))
            .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm",
                if (Sw.on) Locale("sw", "TZ") else Locale.UK))
    }.getOrDefault(iso)

    /**
     * Delegates formatting to Pesa.money.
     */
    fun money(v: Double): String = Pesa.money(v)
}
