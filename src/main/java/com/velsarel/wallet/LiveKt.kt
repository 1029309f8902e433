/*
 * Extension functions on Api fetch the bill catalogue, check an account, pay a bill and look up a
 * payment, turning each JSON reply into Biller, BillAccount or BillReceipt values. Purchase and
 * status replies go through the same BillReceipt.parse, so both return the same receipt shape. A
 * composable banner and a category-to-icon lookup support the bill screens.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list, but getJSONObject throws if any entry is not an object, so
 * one bad entry fails the whole list.
 */
private fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }

suspend fun Api.billers(): List<Biller> {
    val resp = call("GET", "api/v1/bills")
    // A reply without "billers" gives an empty list. Only id is required (getString throws if it
    // is absent); missing text fields become "", missing amounts become 0, and currency defaults
    // to "TZS".
    return objects(resp.optJSONArray("billers")).map {
        Biller(
            id = it.getString("id"),
            name = it.optString("name"),
            category = it.optString("category"),
            accountKind = it.optString("accountKind"),
            accountLabel = it.optString("accountLabel"),
            currency = it.optString("currency", "TZS"),
            minAmount = it.optLong("minAmount"),
            maxAmount = it.optLong("maxAmount")
        )
    }
}

suspend fun Api.validateBill(biller: String, account: String): BillAccount {
    val body = JSONObject().put("biller", biller).put("account", account)
    val resp = call("POST", "api/v1/bills/validate", body = body)
    // If the reply omits "account", the account number that was sent is kept.
    return BillAccount(
        account = resp.optString("account", account),
        customerName = resp.s("customerName")
    )
}

suspend fun Api.payBill(biller: String, account: String, amount: Long, key: String): BillReceipt {
    // The caller supplies the idempotency key, so retrying a payment means passing the same key
    // again.
    val body = JSONObject().put("biller", biller).put("account", account).put("amount", amount)
        .put("idempotencyKey", key)
    return BillReceipt.parse(call("POST", "api/v1/bills/purchase", body = body))
}

suspend fun Api.billStatus(ref: String): BillReceipt =
    BillReceipt.parse(call("GET", "api/v1/bills/status", query = mapOf("ref" to ref)))

@Composable
internal fun SoloSuggestion() {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(V29.notice)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Ic.sparkles, null, Modifier.size(16.dp), tint = V29.ink)
        T("Suggested by Solo, check it", 13, FontWeight.SemiBold)
    }
}

/**
 * Matching is exact and case-sensitive, so "Water", "" or any unknown category falls back to the
 * Description icon.
 */
internal fun billIcon(category: String): ImageVector = when (category) {
    "airtime" -> Icons.Filled.Phone
    "electricity" -> Icons.Filled.Bolt
    "water" -> Icons.Filled.WaterDrop
    "tv" -> Icons.Filled.Tv
    else -> Icons.Filled.Description
}
