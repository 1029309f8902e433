/*
 * Extension calls on Api that manage a business account: looking it up, opening it, getting a
 * dashboard link and sending verification details. Payment links, activity and payouts work for
 * one BusinessAccount, whose id goes into a header built by asBusiness. So a caller needs the
 * account from business or openBusiness before using those calls.
 */
package com.velsarel.wallet

import org.json.JSONArray
import org.json.JSONObject

// Header that tells the API which business account a request acts for.
private fun asBusiness(id: String): Map<String, String> = mapOf("x-velsarel-business" to id)

suspend fun Api.business(): BusinessAccount? {
    try {
        return BusinessAccount.parse(call("GET", "api/business"))
    } catch (thrown: ApiError) {
        // A 404 means the user has no business account yet, so it returns null instead of failing;
        // any other ApiError goes to the caller.
        if (thrown.status == 404) {
            return null
        }

        throw thrown
    }
}

suspend fun Api.openBusiness(name: String): BusinessAccount {
    val jSONObject = call("POST", "api/business", body = JSONObject().put("name", name))
    return BusinessAccount.parse(jSONObject.getJSONObject("business"))
}

suspend fun Api.businessDashboardUrl(): String {
    val url = call("POST", "api/app/business", body = JSONObject())
    return url.getString("url")
}

suspend fun Api.businessLink(b: BusinessAccount, amount: Long, description: String): Pair<String, Double> {
    // 129600 minutes is 90 days (129600 / 1440).
    val jSONObject = call(
        "POST",
        "api/v1/payment-links",
        body = JSONObject().put("amount", amount).put("description", description).put("expiresInMinutes", 129600),
        headers = asBusiness(b.id),
    )
    // The amount the server reports wins; if it is missing, the requested amount is returned as a
    // Double.
    return Pair(jSONObject.getString("url"), jSONObject.optDouble("amount", amount.toDouble()))
}

suspend fun Api.businessActivity(b: BusinessAccount): List<BusinessActivity> {
    val objects = call("GET", "api/v1/transactions", headers = asBusiness(b.id)).optJSONArray("transactions").objects()
    val out = ArrayList<BusinessActivity>(objects.size)
    
    for (o in objects) {
        val id = o.optString("id")
        val status = o.optString("status")
        // Missing numbers become 0.0, missing strings become empty, and a missing currency falls
        // back to the account's own currency.
        val amount = o.optDouble("amount", 0.0)
        val fee = o.optDouble("fee", 0.0)
        val currency = o.optString("currency", b.currency)
        val createdAt = o.optString("createdAt")
        val counterparty = o.optString("counterparty")
        
        out.add(BusinessActivity(id, status, amount, fee, currency, createdAt, counterparty))
    }
    
    return out
}

suspend fun Api.businessWithdraw(b: BusinessAccount, amount: Long, method: String) {
    // A null ownerPhone sends the phone as "+" alone.
    val results = call(
        "POST",
        "api/v1/payouts",
        body = JSONObject()
            .put("phone", "+${b.ownerPhone.orEmpty()}")
            .put("amount", amount)
            .put("method", method),
        headers = asBusiness(b.id),
    ).optJSONArray("results")
    val firstResult = results?.optJSONObject(0)
    
    // Only the first result is checked. No results array or no first object counts as success, and
    // an empty error text falls back to the translated default with status 400.
    if (firstResult != null && !firstResult.optBoolean("ok")) {
        throw ApiError(firstResult.optString("error").ifEmpty { Sw.t("Withdrawal failed") }, 400)
    }
}

suspend fun Api.submitBusinessVerification(tin: String, licence: String) {
    call("POST", "api/business/verification", body = JSONObject().put("tin", tin).put("licence", licence))
}
