/*
 * Scans an external store URL for the signed-in shop and turns the server's import plan into
 * products to add, price updates, an unchanged count and gone titles. Chosen updates go back one
 * by one through changeProductPrice, and new rows go in one batch through importProducts, which
 * can also publish them with a pass and a stock amount. Every request carries shopBiz(b) headers
 * for the same business account. StatusBadge draws a product status as a coloured pill.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// MyStore.kt's reader (private there, as Api2Kt.kt has its own str).
private fun JSONObject.str(k: String): String? = if (has(k) && !isNull(k)) optString(k) else null

/**
 * A missing or JSON-null key gives an empty list instead of throwing.
 */
private fun JSONObject.strings(k: String): List<String> {
    val a = optJSONArray(k) ?: return emptyList()
    return (0 until a.length()).map { a.getString(it) }
}

/**
 * The response must contain a "plan" object, or getJSONObject throws; nullable fields come back
 * null through str, and absent flags read as false.
 */
suspend fun Api.scanStore(b: BusinessAccount, url: String): StoreScan {
    val body = JSONObject().put("url", url)
    val j = call("POST", "api/v1/shop/me/import/scan", body = body, headers = shopBiz(b)) as JSONObject
    val plan = j.getJSONObject("plan")
    return StoreScan(
        j.optString("source"),
        j.str("host"),
        j.optBoolean("verified"),
        j.str("code"),
        j.optBoolean("ai"),
        j.str("publish_pass"),
        plan.optJSONArray("add").objs().map { o ->
            ScanItem(
                o.optString("title"),
                o.optString("description"),
                o.num("price"),
                o.num("offer_price"),
                o.optString("source_price"),
                o.strings("images"),
                o.str("collection"),
            )
        },
        plan.optJSONArray("update").objs().map { o ->
            val was = o.getJSONObject("was")
            // Current price and offer price sit beside the "was" values for comparison; a missing
            // price reads as NaN through optDouble.
            ScanUpdate(
                o.optLong("id"),
                o.optString("title"),
                o.optDouble("price"),
                o.num("offer_price"),
                was.optDouble("price"),
                was.num("offer_price"),
                o.optBoolean("clear_badge"),
                o.optBoolean("big"),
            )
        },
        plan.optInt("unchanged"),
        plan.optJSONArray("gone").objs().map { it.optString("title") },
    )
}

// Change a product's price and offer price; clears the badge when the update asks for it.
suspend fun Api.changeProductPrice(b: BusinessAccount, u: ScanUpdate) {
    // A null offer price is sent as an explicit JSON null instead of being left out of the body.
    val body = org.json.JSONObject().put("price", u.price)
        .put("offer_price", u.offerPrice ?: org.json.JSONObject.NULL)
    // The badge key is only sent when clearing is asked for, so other updates leave the badge
    // alone.
    if (u.clearBadge) body.put("badge", org.json.JSONObject.NULL)
    call("PATCH", "api/v1/shop/me/products/${u.id}", body = body, headers = shopBiz(b))
}

suspend fun Api.importProducts(
    b: BusinessAccount,
    rows: List<NewRow>,
    publish: Pair<String, Int>?,
): List<ImportResult> {
    // Price comes from r.tzs as a Double; offer_price and collection are only added when they are
    // not null.
    val items = rows.map { r ->
        org.json.JSONObject().put("title", r.item.title).put("description", r.item.description)
            .put("price", r.tzs.toDouble()).put("images", org.json.JSONArray(r.item.images))
            .also { o ->
                ImportRules.offerFor(r)?.let { o.put("offer_price", it) }
                r.item.collection?.let { o.put("collection", it) }
            }
    }
    val body = org.json.JSONObject()
        .put("items", org.json.JSONArray(items))
        .also { o -> publish?.let { o.put("publish", org.json.JSONObject().put("pass", it.first).put("stock", it.second)) } }
    val j = call("POST", "api/v1/shop/me/import", body = body, headers = shopBiz(b)) as JSONObject
    return j.optJSONArray("results").objs().map { o ->
        ImportResult(o.optString("title"), o.optBoolean("ok"), o.str("error"), o.optInt("skipped_photos"))
    }
}

@Composable
internal fun StatusBadge(s: String) {
    // "active" shows black text on green, "suspended" shows K.negative text on K.background, and
    // any other status shows K.text on K.background.
    T(StoreText.badge(s), 12, FontWeight.SemiBold,
        if (s == "active") Color.Black else if (s == "suspended") K.negative else K.text,
        Modifier.clip(CircleShape).background(if (s == "active") Palette.green else K.background)
            .padding(horizontal = 8.dp, vertical = 4.dp))
}
