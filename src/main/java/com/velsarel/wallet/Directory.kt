package com.velsarel.wallet

import android.content.Context
import androidx.compose.ui.graphics.vector.ImageVector
import java.net.URLEncoder
import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Directory's logic: parsing, category metadata and small helpers.
 *
 * The OpenStreetMap edge may answer 503 `{ error:"warming", retryAfter }`;
 * [warmingWaitMs] reads that as a wait, not a failure.
 */
object Directory {
    data class Category(
        val id: String,
        val plural: String,
        /** Singular label, e.g. "Pharmacy". */
        val one: String,
        val icon: () -> ImageVector,
    )

    // ── the fixed category list ───────────────────────────────────────────────
    val categories: List<Category> = listOf(
        Category("pharmacy", "Pharmacies", "Pharmacy") { Ic.pharmacy },
        Category("hospital", "Hospitals", "Hospital") { Ic.health },
        Category("school", "Schools", "School") { Ic.school },
        Category("restaurant", "Restaurants", "Restaurant") { Ic.restaurant },
        Category("supermarket", "Supermarkets", "Supermarket") { Ic.bag },
        Category("bank", "Banks", "Bank") { Ic.bank },
        Category("fuel", "Fuel", "Fuel station") { Ic.fuel },
        Category("hotel", "Hotels", "Hotel") { Ic.bed },
        Category("mechanic", "Mechanics", "Mechanic") { Ic.tool },
        Category("salon", "Salons", "Salon") { Ic.scissors },
    )

    /**
     * Null for an id not in the fixed list.
     */
    fun category(id: String): Category? = categories.firstOrNull { it.id == id }

    const val OSM = "© OpenStreetMap contributors"
    const val DEFAULT_CITY = "Dar es Salaam"
    const val WARMING_MAX_MS = 20_000L

    // ── parsers ───────────────────────────────────────────────────────────────
    /** Non-empty trimmed string field, or null. */
    private fun trimmedString(o: JSONObject, k: String): String? {
        // Without this guard, a JSON null would come back from optString as the text "null" rather
        // than as no value.
        if (o.isNull(k)) return null
        return o.optString(k).trim().takeIf { it.isNotEmpty() }
    }

    /** Numeric field, or null when absent, null or not a number. */
    private fun optDoubleOrNull(o: JSONObject, k: String): Double? {
        if (o.isNull(k) || !o.has(k)) return null
        // optDouble gives NaN for a value it cannot read as a number, and that is mapped to null.
        val v = o.optDouble(k)
        return if (v.isNaN()) null else v
    }

    fun parseCities(r: JSONObject): List<DirCity> {
        val arr = r.optJSONArray("cities") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val name = trimmedString(o, "name") ?: return@mapNotNull null
            // The id falls back to the name. Missing coordinates become 0.0 rather than null.
            DirCity(trimmedString(o, "id") ?: name, name, o.optDouble("lat", 0.0), o.optDouble("lon", 0.0))
        }
    }

    fun parsePlace(o: JSONObject): Place? {
        val id = trimmedString(o, "id") ?: return null
        val name = trimmedString(o, "name") ?: return null
        return Place(
            id = id,
            name = name,
            category = o.optString("category"),
            address = trimmedString(o, "address"),
            phone = trimmedString(o, "phone"),
            website = trimmedString(o, "website"),
            lat = optDoubleOrNull(o, "lat"),
            lon = optDoubleOrNull(o, "lon"),
            openingHours = trimmedString(o, "openingHours"),
            acceptsVelsaRel = o.optBoolean("acceptsVelsaRel"),
            merchantCode = trimmedString(o, "merchantCode"),
        )
    }

    /** Page of places with its `next` value and attribution. */
    fun parsePage(r: JSONObject): PlacePage {
        val arr = r.optJSONArray("items") ?: JSONArray()
        // Entries that are not objects, or lack an id or name, are dropped, so a page can hold
        // fewer items than the server sent. The next value is kept either way.
        val items = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { parsePlace(it) } }
        return PlacePage(items, trimmedString(r, "next"), trimmedString(r, "attribution"))
    }

    private fun day(o: JSONObject?): DayWeather? {
        if (o == null) return null
        // A day missing either bound is dropped whole. A missing rain chance counts as 0, and
        // values outside 0..100 are clamped.
        val minC = optDoubleOrNull(o, "minC") ?: return null
        val maxC = optDoubleOrNull(o, "maxC") ?: return null
        val rain = o.optInt("rainChance", 0).coerceIn(0, 100)
        return DayWeather(minC, maxC, rain)
    }

    fun parseWeather(r: JSONObject): Weather? {
        val now = r.optJSONObject("now") ?: return null
        // Without a current temperature there is no reading at all.
        val tempC = optDoubleOrNull(now, "tempC") ?: return null
        val town = trimmedString(r, "place")
        return Weather(
            city = trimmedString(r, "city") ?: town ?: "",
            tempC = tempC,
            code = now.optInt("code", -1),
            label = trimmedString(now, "label") ?: "",
            today = day(r.optJSONObject("today")),
            tomorrow = day(r.optJSONObject("tomorrow")),
            attribution = trimmedString(r, "attribution"),
            place = town,
        )
    }

    /**
     * Which forecast day ("today" | "tomorrow") a trip date falls on. Null for an
     * unset date or any other day.
     */
    fun tripDay(trip: LocalDate?, today: LocalDate): String? = when (trip) {
        null -> null
        today -> "today"
        today.plusDays(1) -> "tomorrow"
        else -> null
    }

    /** City lookup from the list, case-insensitive. */
    fun cityFor(town: String, cities: List<DirCity>): DirCity? {
        val c = town.trim().lowercase()
        // Only the input is trimmed. Stored names are compared as they are, apart from case.
        return cities.firstOrNull { it.name.lowercase() == c }
    }

    /** Whole-degree rendering — e.g. 28.6 → "29°". */
    fun deg(c: Double): String = "${Math.round(c)}°"

    /**
     * How long to wait before retrying when the edge answers 503 warming, from the
     * body's `retryAfter` seconds (5 when missing). Null = not the warming case.
     * Clamped to [1s, [WARMING_MAX_MS]].
     */
    fun warmingWaitMs(e: Throwable): Long? {
        val api = e as? ApiError ?: return null
        if (api.status != 503) return null
        val body = api.body
        // A 503 with no body, or with any other error value, is treated as a real failure.
        if (body?.optString("error") != "warming") return null
        // The retryAfter value is in seconds. 0.3 gives 300 ms, raised to 1 000. 45 gives 45 000,
        // capped at 20 000. A missing or non-numeric value gives 5 000.
        val sec = api.body?.optDouble("retryAfter", 5.0)?.takeUnless { it.isNaN() } ?: 5.0
        return (sec * 1000).toLong().coerceIn(1_000L, WARMING_MAX_MS)
    }

    /**
     * A `geo:` link for a place. Null when the place has no coordinates.
     * Label is URL-encoded.
     */
    fun geoUri(p: Place): String? {
        val lat = p.lat ?: return null
        val lon = p.lon ?: return null
        // URLEncoder turns spaces into "+", which a geo: label would show literally, so they
        // become %20; "Duka la Dawa" becomes "Duka%20la%20Dawa".
        val label = URLEncoder.encode(p.name, "UTF-8").replace("+", "%20")
        return "geo:$lat,$lon?q=$lat,$lon($label)"
    }

    /**
     * Normalizes a website value into an http(s) URL, adding https:// when it has no
     * scheme (or only a host:port). Null for anything that can't become an http(s) link.
     */
    fun webUrl(raw: String?): String? {
        // A value with an inner space is not taken as a link.
        val v = raw?.trim()?.takeIf { it.isNotEmpty() && !it.contains(' ') } ?: return null
        val url = if (!Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(v) || Regex("^[^/]+:\\d").containsMatchIn(v)) "https://$v" else v
        return url.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }
    }

    // ── device memory ─────────────────────────────────────────────────────────
    private const val PREF_CITY = "directory_city"
    /**
     * This must use the same preferences file and key as saveCity.
     */
    fun savedCity(ctx: Context): String? =
        ctx.getSharedPreferences("velsarel_local", Context.MODE_PRIVATE).getString(PREF_CITY, null)
    fun saveCity(ctx: Context, id: String) {
        ctx.getSharedPreferences("velsarel_local", Context.MODE_PRIVATE).edit().putString(PREF_CITY, id).apply()
    }

    /** The city the screen should open on, in order: the nearest city, the last city
     *  the user picked, Dar es Salaam, the first in the list. */
    fun defaultCity(cities: List<DirCity>, nearest: String?, saved: String?): DirCity? {
        // The nearest city wins over the saved one. A saved id no longer in the list falls through
        // to the next choice.
        return cities.firstOrNull { it.id == nearest }
            ?: cities.firstOrNull { it.id == saved }
            ?: cities.firstOrNull { it.name.equals(DEFAULT_CITY, true) }
            ?: cities.firstOrNull()
    }

    fun parseNearest(r: JSONObject): String? = trimmedString(r, "nearest")

    /** A coordinate rounded to two decimal places, always formatted with a dot. */
    fun coord(v: Double): String = String.format(Locale.US, "%.2f", Math.round(v * 100) / 100.0)

    /** What the weather card should call this reading: by location, the backend place,
     *  else the on-device placemark, else "Your location"; otherwise the city. */
    fun weatherTitle(w: Weather, byLocation: Boolean, onDevice: String? = null): String =
        if (byLocation) w.place ?: onDevice ?: Sw.t("Your location") else w.city

    /**
     * The first non-blank of locality, sub-admin area and admin area, trimmed.
     * Null when none is known.
     */
    fun placeLabel(locality: String?, subAdminArea: String?, adminArea: String?): String? =
        listOf(locality, subAdminArea, adminArea).firstOrNull { !it.isNullOrBlank() }?.trim()

}
