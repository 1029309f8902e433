package com.velsarel.wallet

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * One blocking JSON request for [RideServer]: the HTTP status and the body text (the error body
 * on a non-2xx answer). It never throws on a status, so callers can read it.
 */
internal fun httpRequest(url: String, method: String, bearerToken: String? = null, body: JSONObject? = null): Pair<Int, String> {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        bearerToken?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    } finally {
        conn.disconnect()
    }
}
