package com.velsarel.wallet

import org.json.JSONObject
import java.net.URLEncoder

/** One page of the thread; `before` is the cursor of the page to continue from. */
suspend fun Api.soloThread(before: String? = null): SoloPage =
    Solo.parsePage(call("GET", "api/v1/solo/thread", before?.let { mapOf("before" to it) } ?: emptyMap()))

/** Send a message and get back the messages the server answers with. */
suspend fun Api.soloSend(text: String, clientId: String): List<SoloMessage> {
    val body = JSONObject().put("text", text).put("clientId", clientId)
    val r = call("POST", "api/v1/solo/messages", body = body)
    val arr = r.optJSONArray("messages")
    // A missing "messages" array gives an empty list, and entries that are not objects are
    // dropped.
    return (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.let(Solo::parseMessage) }
}

suspend fun Api.soloTasks(): List<SoloTask> = Solo.parseTasks(call("GET", "api/v1/solo/tasks"))

suspend fun Api.soloCancel(id: String): SoloTask? {
    // The id is URL-encoded so it stays inside one path segment instead of adding segments or a
    // query.
    val r = call("POST", "api/v1/solo/tasks/${URLEncoder.encode(id, "UTF-8")}/cancel", body = JSONObject())
    // Null when the response carries no "task" object.
    return r.optJSONObject("task")?.let(Solo::parseTask)
}

suspend fun Api.soloSettings(): SoloSettings = Solo.parseSettings(call("GET", "api/v1/solo/settings"))

suspend fun Api.soloSave(whatsapp: Boolean? = null, morningBrief: Boolean? = null): SoloSettings {
    // Only non-null arguments go into the body; an empty body is sent when both are null.
    val body = JSONObject()
    whatsapp?.let { body.put("whatsapp", it) }
    morningBrief?.let { body.put("morningBrief", it) }
    return Solo.parseSettings(call("PUT", "api/v1/solo/settings", body = body))
}

/** Step 1 of connecting Gmail: the URL to open, as the server returns it. */
suspend fun Api.soloGmailConnect(): String? =
    Solo.safeUrl(call("GET", "api/v1/solo/gmail/connect").optString("url"))

suspend fun Api.soloGmailDisconnect() {
    call("POST", "api/v1/solo/gmail/disconnect", body = JSONObject())
}

/** Step 2: hand the handle from the connect flow to the server. */
suspend fun Api.soloGmailFinish(handle: String) {
    call("POST", "api/v1/solo/gmail/finish", body = JSONObject().put("h", handle))
}
