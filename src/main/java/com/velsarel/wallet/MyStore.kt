/*
 * Wraps the merchant store endpoints of the server. Each Api extension sends its request with the
 * business header from shopBiz, casts the reply to JSONObject and maps it to store, product or
 * order models through the private parsers. The str and num helpers return null for a missing or
 * JSON-null key, so an absent field stays distinct from an empty one. The calls share no state and
 * need no set order.
 */
package com.velsarel.wallet

import org.json.JSONArray
import org.json.JSONObject

private const val STORE_DASHBOARD = "https://business.walletshop.example/business"

/**
 * A null array gives an empty list; any element that is not an object makes getJSONObject throw.
 */
internal fun JSONArray?.objs(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

private fun JSONObject.str(k: String): String? = if (has(k) && !isNull(k)) optString(k) else null
internal fun JSONObject.num(k: String): Double? = if (has(k) && !isNull(k)) optDouble(k) else null

// The header that tells the server which business the merchant's request is for.
internal fun shopBiz(b: BusinessAccount): Map<String, String> = mapOf("x-velsarel-business" to b.id)

/**
 * A missing currency becomes "TZS", while missing handle, name or status become empty strings.
 */
private fun parseStore(o: JSONObject): MyShopStore =
    MyShopStore(
        o.optString("handle"), o.optString("name"),
        o.optString("status"), o.optString("currency", "TZS")
    )

/**
 * Missing numbers become 0. Note and customer_name fall back to an empty string, but address,
 * phone, problem, answer_by and release_at stay null.
 */
private fun parseOrder(o: JSONObject): MyShopOrder = MyShopOrder(
    o.optLong("id"), o.optString("status"), o.optString("currency", "TZS"),
    o.optDouble("total", 0.0), o.optDouble("refunded", 0.0),
    o.optDouble("delivery_fee", 0.0), o.optDouble("discount", 0.0),
    o.optString("method"), o.str("address"), o.str("phone"), o.str("note") ?: "",
    o.str("problem"), o.str("customer_name") ?: "",
    o.str("answer_by"), o.str("release_at"),
    o.optJSONArray("lines").objs().map { l ->
        MyShopLine(
            l.optString("title"), l.str("options") ?: "",
            l.optInt("qty"), l.optDouble("line_total", 0.0)
        )
    }
)

/** The merchant's own store; the flag is false when the server answers 404. */
suspend fun Api.myShop(b: BusinessAccount): Pair<Boolean, MyShopStore?> =
    try {
        val res = call("GET", "api/v1/shop/me/store", headers = shopBiz(b)) as JSONObject
        val s = res.optJSONObject("store")
        // A successful reply without a store object still gives true, so the result is true paired
        // with null.
        true to s?.let(::parseStore)
    } catch (e: ApiError) {
        // Only a 404 becomes false; every other ApiError is rethrown to the caller.
        if (e.status == 404) false to null else throw e
    }

/** Dashboard stats: [pendingToHandle, monthlySales]. */
suspend fun Api.myShopToHandle(b: BusinessAccount): Pair<Int, Double> {
    val res = call("GET", "api/v1/shop/me/stats", headers = shopBiz(b)) as JSONObject
    val stats = res.getJSONObject("stats")
    val by = stats.optJSONObject("by_status") ?: JSONObject()
    // This builds a status-to-count map such as {"pending": 3}. The map is handed to
    // MyStoreRules.toHandle.
    val counts = by.keys().asSequence().associateWith { by.optInt(it) }
    // If sales, month or its sales value is missing at any level, the result is 0.0.
    val month = stats.optJSONObject("sales")?.optJSONObject("month")
        ?.optDouble("sales", 0.0) ?: 0.0
    return MyStoreRules.toHandle(counts) to month
}

/** Products with the stock of their active variants. */
suspend fun Api.myShopProducts(b: BusinessAccount): List<MyShopProduct> {
    val res = call("GET", "api/v1/shop/me/products", headers = shopBiz(b)) as JSONObject
    // The price is offer_price when present, else price. For example, offer_price 8000 and price
    // 10000 give 8000. Active variants with stock 5 and 3, plus an inactive one with 4, give a
    // stock of 8.
    return res.optJSONArray("products").objs().map { p ->
        MyShopProduct(
            p.optString("title"),
            // first photo, or null when there is none
            p.optJSONArray("photos")?.optString(0)?.ifEmpty { null },
            p.num("offer_price") ?: p.optDouble("price", 0.0),
            p.optString("status"),
            // a variant counts only while 'active'
            p.optJSONArray("variants").objs()
                .filter { it.optString("status") == "active" }
                .sumOf { it.optInt("stock") }
        )
    }
}

/** The store's orders, up to 50. */
suspend fun Api.myShopOrders(b: BusinessAccount): List<MyShopOrder> {
    // The limit travels as the query string "50".
    val res = call("GET", "api/v1/shop/me/orders", query = mapOf("limit" to "50"), headers = shopBiz(b)) as JSONObject
    return res.optJSONArray("items").objs().map(::parseOrder)
}

/** Sets the store's status and returns the updated store. */
suspend fun Api.setMyShopStatus(b: BusinessAccount, status: String): MyShopStore {
    // getJSONObject throws if the reply has no store object.
    val res = call("PATCH", "api/v1/shop/me/store", body = JSONObject().put("status", status), headers = shopBiz(b)) as JSONObject
    return parseStore(res.getJSONObject("store"))
}

/** Runs an action on an order and returns the updated order. */
suspend fun Api.myShopOrderAction(b: BusinessAccount, id: Long, action: String,
                                  body: JSONObject = JSONObject()): MyShopOrder {
    val res = call("POST", "api/v1/shop/me/orders/$id/$action", body = body,
        headers = shopBiz(b)) as JSONObject
    // getJSONObject throws if the reply has no order object.
    return parseOrder(res.getJSONObject("order"))
}
