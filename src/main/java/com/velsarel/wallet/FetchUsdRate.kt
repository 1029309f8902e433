/*
 * Reads the TZS figure from the rates object of a JSON endpoint, then passes it through
 * Pesa.saneRate.
 */
package com.velsarel.wallet

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**Live USD to TZS rate. One attempt with 8 second timeouts; null on any failure or when the rate
isn't plausible. */
fun fetchUsdRate(): Double? {
    // runCatching turns connection, HTTP or JSON errors, including a missing rates or TZS key,
    // into null.
    val rate = runCatching {
        val conn = URL(BuildConfig.RATES_API.trimEnd('/') + "/api/rates").openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        try {
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(text).getJSONObject("rates").getDouble("TZS")
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
    return if (rate != null && Pesa.saneRate(rate)) rate else null
}
