/*
 * Builds a marketplace listing from a JSON object and formats its price for display. parse reads
 * every field with a fallback. Missing text becomes empty, price becomes 0.0 and active becomes
 * true. A missing unit is taken from Market.unit for the category, and boosted comes from an
 * explicit flag or from the boosted_until timestamp. priceLine then uses money and the kind to
 * build the price text.
 */
package com.velsarel.wallet

import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * One marketplace listing.
 */
data class MarketListing(
    val id: String,
    val category: String,
    /** Decides how [priceLine] renders — a `telehealth` consultation reads
     *  "X per consultation" instead of "X per <unit>". */
    val kind: String?,
    val photos: List<String>,
    val title: String,
    val description: String,
    val town: String,
    val price: Double,
    val unit: String,
    val currency: String,
    val active: Boolean,
    val businessId: String?,
    val businessName: String?,
    val verified: Boolean,
    val boosted: Boolean,
    val hours: ListingHours?,
    val licenseNumber: String?,
    val licenseBody: String?,
    val reviewStatus: String?,
    val reviewReason: String?,
    val phone: String?,
    val address: String?,
    val openNow: Boolean,
    val open24h: Boolean,
) {
    /**
     * Falls back to TZS when currency is empty, which is what parse stores when the JSON has no
     * currency, because optString defaults to an empty string.
     */
    fun money(n: Double): String = Pesa.money(n, currency.ifEmpty { "TZS" })

    /**
     * Computed on every read, and kind must equal "telehealth" exactly, so any other spelling or
     * casing takes the per-unit branch.
     */
    val priceLine: String
        get() = if (kind == "telehealth") {
            "${money(price)} ${Sw.t("per consultation")}"
        } else {
            Sw.t("%s per %s", money(price), Sw.t(unit))
        }

    companion object {
        /**
         * getString throws JSONException when id is absent or null, so such a listing fails to
         * parse at all; every other field has a default.
         */
        fun parse(o: JSONObject): MarketListing = MarketListing(
            id = o.getString("id"),
            category = o.optString("category"),
            kind = o.s("kind"),
            photos = o.optJSONArray("photos").strings(),
            title = o.optString("title"),
            description = o.optString("description"),
            town = o.optString("town"),
            price = o.optDouble("price", 0.0),
            unit = o.s("unit") ?: Market.unit(o.optString("category")),
            currency = o.optString("currency"),
            active = o.optBoolean("active", true),
            businessId = o.s("business_id"),
            businessName = o.s("business_name"),
            verified = o.optBoolean("verified"),
            // An explicit flag wins; otherwise a boost is live while its end date is still ahead.
            boosted = if (o.has("boosted") && !o.isNull("boosted")) {
                // optBoolean yields false for values that are neither booleans nor "true"/"false"
                // strings.
                o.optBoolean("boosted")
            } else {
                // An unparsable timestamp or one lacking an offset makes OffsetDateTime.parse
                // throw, which runCatching turns into false; an end time equal to now is not after
                // now, so it also gives false.
                o.s("boosted_until")?.let { runCatching { OffsetDateTime.parse(it).isAfter(OffsetDateTime.now()) }.getOrDefault(false) } ?: false
            },
            hours = ListingHours.parse(o.optJSONObject("hours")),
            licenseNumber = o.optJSONObject("license")?.s("number"),
            licenseBody = o.optJSONObject("license")?.s("body"),
            reviewStatus = o.optJSONObject("review")?.s("status"),
            reviewReason = o.optJSONObject("review")?.s("reason"),
            phone = o.s("phone"),
            address = o.s("address"),
            openNow = o.optBoolean("open_now"),
            open24h = o.optBoolean("open_24h"),
        )
    }
}
