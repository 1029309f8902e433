package com.velsarel.wallet

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// The buyer's side of the shop API, under api/v1/shop beside the seller's api/v1/shop/me (MyStore.kt).
// Bag calls answer with the whole fresh bag.

suspend fun shopCategories(api: Api): List<ShopModel.Category> =
    api.call("GET", "api/v1/shop/categories").optJSONArray("categories").objects().map {
        ShopModel.Category(it.getString("id"), it.optString("name"), it.optString("name_sw"), it.optInt("count"))
    }

/** Products on sale, matching [text] (blank = all) in [category] (null = all). */
suspend fun shopSearch(api: Api, text: String, category: String?): List<ShopModel.Product> {
    val q = buildMap { text.trim().takeIf { it.isNotEmpty() }?.let { put("q", it) }; category?.let { put("category", it) } }
    return api.call("GET", "api/v1/shop/products", q).optJSONArray("products").objects().map(ShopModel::product)
}

suspend fun shopStore(api: Api, handle: String): ShopModel.Store =
    ShopModel.store(api.call("GET", "api/v1/shop/stores/${Uri.encode(handle)}").getJSONObject("store"))

suspend fun shopProducts(api: Api, handle: String): List<ShopModel.Product> =
    api.call("GET", "api/v1/shop/stores/${Uri.encode(handle)}/products").optJSONArray("products").objects().map(ShopModel::product)

suspend fun shopProduct(api: Api, id: Int): ShopModel.Product =
    ShopModel.product(api.call("GET", "api/v1/shop/products/$id").getJSONObject("product"))

suspend fun shopCart(api: Api): ShopModel.Cart = ShopModel.cart(api.call("GET", "api/v1/shop/cart"))

suspend fun addToCart(api: Api, variant: Int, qty: Int): ShopModel.Cart =
    ShopModel.cart(api.call("POST", "api/v1/shop/cart/items", body = JSONObject().put("variant_id", variant).put("qty", qty)))

/** Sets a bag line's quantity; 0 removes it. */
suspend fun setCartQty(api: Api, variant: Int, qty: Int): ShopModel.Cart =
    ShopModel.cart(api.call("PUT", "api/v1/shop/cart/items/$variant", body = JSONObject().put("qty", qty)))

/** The discount [code] gives on this store's part of the bag; an unknown code is an error. */
suspend fun checkDiscount(api: Api, storeId: Int, code: String): Double? =
    api.call("POST", "api/v1/shop/cart/discount", body = JSONObject().put("store_id", storeId).put("code", code)).d("discount")

/** Pays the bag: one hold on the wallet, one order per store. [key] makes a retry safe. */
suspend fun Api.shopCheckout(key: String, stores: JSONArray): Pair<String, List<ShopModel.Order>> {
    val r = call("POST", "api/v1/shop/checkout", body = JSONObject().put("key", key).put("stores", stores))
    return r.optString("reference") to r.optJSONArray("orders").objects().map(ShopModel::order)
}

/** One store's part of the checkout, with the total the customer was shown. */
internal fun checkoutRequest(shop: ShopState, newTotals: MutableState<Map<Int, ShopModel.NewTotal>>, s: ShopModel.CartStore): JSONObject {
    val c = shop.choice(s)
    return JSONObject().put("store_id", s.storeId)
        .put("method", if (c.delivery) "delivery" else "pickup")
        .put("address", if (c.delivery) c.address.trim() else null)
        .put("phone", if (c.delivery) c.phone.filter(Char::isDigit) else null)
        .put("note", c.note.trim())
        // Only a code that was checked; the total below already counts its discount.
        .put("code", if (c.discount != null) c.code else null)
        .put("expected_total", newTotals.value[s.storeId]?.total ?: shop.total(s))
}

suspend fun myOrders(api: Api): List<ShopModel.Order> =
    api.call("GET", "api/v1/shop/orders").optJSONArray("orders").objects().map(ShopModel::order)

suspend fun shopOrder(api: Api, id: Int): ShopModel.Order =
    ShopModel.order(api.call("GET", "api/v1/shop/orders/$id").getJSONObject("order"))

/** A buyer's step on an order: cancel, confirm (pays the shop) or report {problem}. */
suspend fun orderAction(api: Api, id: Int, action: String, body: JSONObject): ShopModel.Order =
    ShopModel.order(api.call("POST", "api/v1/shop/orders/$id/$action", body = body).getJSONObject("order"))

suspend fun shopInbox(api: Api): List<ShopModel.InboxItem> =
    api.call("GET", "api/v1/shop/inbox").optJSONArray("items").objects().map {
        ShopModel.InboxItem(it.getInt("store_id"), it.optString("store_name"), it.optString("body"), it.optString("at"), it.optBoolean("stopped"))
    }

/** Stops, or allows again, the messages from [item]'s shop, then reloads the inbox. */
internal suspend fun inboxItemAction(shop: ShopState, item: ShopModel.InboxItem, reload: MutableIntState, error: MutableState<String?>) {
    runCatching { shop.api.call("POST", "api/v1/shop/inbox/${item.storeId}/${if (item.stopped) "allow" else "stop"}", body = JSONObject()) }
        .onSuccess { error.value = null; reload.intValue += 1 }
        .onFailure { error.value = it.message }
}
