package com.velsarel.wallet

import org.json.JSONArray
import org.json.JSONObject

// the string value, or null when the field is absent, explicit JSON null or empty
internal fun JSONObject.s(k: String): String? =
    if (has(k) && !isNull(k)) optString(k).ifEmpty { null } else null

// null when the field is absent or explicit JSON null
internal fun JSONObject.i(k: String): Int? =
    if (has(k) && !isNull(k)) opt(k).let { if (it is Number) it.toInt() else it.toString().toIntOrNull() } else null

// same as i, for doubles
internal fun JSONObject.d(k: String): Double? =
    if (has(k) && !isNull(k)) opt(k).let { if (it is Number) it.toDouble() else it.toString().toDoubleOrNull() } else null

// the array's object entries, skipping anything that is not an object
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // optJSONObject gives null for entries that are not objects and mapNotNull drops them, so the
    // list can be shorter than the array.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

// translates Spanish colour names to English; unknown names pass through
fun rideColourName(name: String): String {
    val map = mapOf(
        "blanco" to "White", "negro" to "Black", "gris" to "Grey",
        "plata" to "Silver", "plateado" to "Silver", "rojo" to "Red",
        "azul" to "Blue", "verde" to "Green", "amarillo" to "Yellow",
        "marrón" to "Brown", "marron" to "Brown", "naranja" to "Orange",
        "beige" to "Beige", "bordo" to "Maroon", "dorado" to "Gold",
        "violeta" to "Purple"
    )
    // Lookup uses the lowercased name, but an unknown name comes back with its original casing;
    // both accented and plain spellings map to Brown.
    return map[name.lowercase()] ?: name
}

// accepts a boolean, a number, or the string "1"
internal fun JSONObject.flag(k: String): Boolean = when (val v = opt(k)) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    else -> v?.toString() == "1"
}

// fare status of a trip and whether it was reported
suspend fun Api.rideFare(tripId: Int): Pair<String, Boolean> {
    val r = call("GET", "api/v1/ride-fares", mapOf("tripId" to tripId.toString()))
    // A missing status reads as "none" and a missing reported flag as false.
    return r.optString("status", "none") to r.optBoolean("reported")
}

// pays the fare of a trip
suspend fun Api.payRideFare(tripId: Int): FarePaid {
    val r = call("POST", "api/v1/ride-fares", body = JSONObject().put("tripId", tripId))
    // optInt yields 0 for absent or unparsable amounts, so missing credit or discount reads as
    // zero cents.
    return FarePaid(
        status = r.optString("status"),
        creditUsedCents = r.optInt("creditUsedCents"),
        discountCents = r.optInt("discountCents"),
    )
}

// settles the fare of a trip and returns the resulting status
suspend fun Api.settleRideFare(tripId: Int): String {
    val r = call("POST", "api/v1/ride-fares/settle", body = JSONObject().put("tripId", tripId))
    // A missing status reads as "held".
    return r.optString("status", "held")
}

// reports that the driver did not show up for the trip
suspend fun Api.reportDriverNoShow(tripId: Int) {
    call("POST", "api/v1/ride-fares/no-show", body = JSONObject().put("tripId", tripId))
}
