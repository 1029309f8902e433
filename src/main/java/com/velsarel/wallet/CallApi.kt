/*
 * Sends one request to the API and returns the parsed JSON reply. Every failure leaves as an
 * ApiError: HTTP error answers carry their status and parsed body, while anything else thrown
 * inside the try carries status 0.
 */
package com.velsarel.wallet

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

internal fun callApi(
    api: Api,
    path: String,
    method: String,
    query: Map<String, String>,
    headers: Map<String, String>,
    body: JSONObject?
): JSONObject {
    var qs = ""
    if (query.isNotEmpty()) {
        // Only values are encoded and keys go in as given, so a query of q to "a b" becomes
        // ?q=a+b.
        qs = "?" + query.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
    }
    val conn = (URL(api.base + "/" + path + qs).openConnection() as HttpURLConnection)
    try {
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        if (!api.token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer " + api.token)
        // Caller headers are set last, so they replace Accept or Authorization.
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = conn.responseCode
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null, which leaves the text empty.
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        // An empty or non-JSON body gives null data, and a success then returns an empty object.
        val data = try { JSONObject(text) } catch (e: Throwable) { null }
        if (status !in 200..299) {
            // A 401 while holding a token signs the user out.
            if (status == 401 && api.token != null) api.onSignedOut()
            val msg = data?.optString("error")?.takeIf { it.isNotEmpty() }
                ?: ("Exampay didn't answer ($status). Try again.")
            throw ApiError(msg, status, data)
        }
        return data ?: JSONObject()
    } catch (e: Exception) {
        // Keeps the specific message and status built above.
        if (e is ApiError) throw e
        throw ApiError("Couldn't reach Exampay. Check your connection and try again.", 0)
    } finally {
        conn.disconnect()
    }
}
