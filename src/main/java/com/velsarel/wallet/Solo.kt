package com.velsarel.wallet

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading the Solo wire format (/api/v1/solo/...) into the Solo models, the link allowlist and
 * the thread merge. Entries that don't parse (unknown card type, status, kind or flow) are dropped.
 */
object Solo {

    // JSON null, a missing key and an empty string all read as null.
    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).ifEmpty { null }

    private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }

    fun parsePage(j: JSONObject) = SoloPage(j.optJSONArray("messages").objects().mapNotNull(::parseMessage), j.str("next"))

    /** Null without an id. */
    fun parseMessage(o: JSONObject): SoloMessage? {
        val id = o.str("id") ?: return null
        val cards = o.optJSONArray("cards").objects().mapNotNull(::parseCard)
        return SoloMessage(id, o.optBoolean("fromUser"), o.optString("text"), o.optString("createdAt"), o.optBoolean("whatsapp"), cards, o.str("clientId"))
    }

    private fun parseCard(o: JSONObject): SoloCard? {
        val items = o.optJSONArray("items").objects()
        fun item(i: JSONObject) = i.str("id")?.let { SoloItem(it, i.optString("title"), i.str("detail")) }
        return when (o.optString("type")) {
            "task" -> o.str("taskId")?.let { SoloCard.Task(it) }
            "results" -> SoloCard.Results(items.mapNotNull { i ->
                val kind = SoloResultKind.of(i.str("kind")) ?: return@mapNotNull null
                i.str("id")?.let { SoloResult(kind, it, i.optString("title"), i.str("detail")) }
            })
            "web" -> SoloCard.Web(items.mapNotNull { i -> i.str("url")?.let { SoloWebItem(i.optString("title"), it, i.str("source"), i.str("snippet")) } })
            "action" -> SoloFlow.of(o.str("flow"))?.let { flow ->
                val p = o.optJSONObject("params") ?: JSONObject()
                SoloCard.Action(o.optString("title"), o.str("detail"), flow, p.keys().asSequence().associateWith { p.optString(it) })
            }
            "emails" -> SoloCard.Emails(items.mapNotNull { i ->
                i.str("id")?.let { SoloEmail(it, i.optString("from"), i.optString("subject"), i.optString("date"), i.str("snippet")) }
            })
            "places" -> SoloCard.Places(items.mapNotNull(::item))
            "rides" -> SoloCard.Rides(items.mapNotNull(::item))
            else -> null
        }
    }

    fun parseTasks(j: JSONObject): List<SoloTask> = j.optJSONArray("tasks").objects().mapNotNull(::parseTask)

    /** Null without an id or with a status SoloStatus doesn't know. */
    fun parseTask(o: JSONObject): SoloTask? {
        val id = o.str("id") ?: return null
        val status = SoloStatus.of(o.str("status")) ?: return null
        return SoloTask(id, o.optString("title"), status, o.str("summary"), o.optString("createdAt"), o.optString("updatedAt"))
    }

    fun parseSettings(j: JSONObject) = SoloSettings(
        whatsapp = j.optBoolean("whatsapp"),
        whatsappAvailable = j.optBoolean("whatsappAvailable"),
        morningBrief = j.optBoolean("morningBrief"),
        gmail = j.optJSONObject("gmail")?.let { SoloGmail(it.optBoolean("available"), it.optBoolean("connected"), it.str("email")) },
    )

    /** The link when it is https with a host, else null (no javascript:, intent:, file: …). */
    fun safeUrl(raw: String): String? = runCatching { URI(raw.trim()) }.getOrNull()
        ?.takeIf { it.scheme.equals("https", ignoreCase = true) && !it.host.isNullOrEmpty() }?.toString()

    /**
     * The thread with [new] messages added: a message with the same id is replaced, and a local
     * (unsent or failed) message gives way to the server's copy with its clientId. Oldest first.
     */
    fun merge(old: List<SoloMessage>, new: List<SoloMessage>): List<SoloMessage> {
        val ids = new.map { it.id }.toSet()
        val clientIds = new.mapNotNull { it.clientId }.toSet()
        val kept = old.filterNot { it.id in ids || (it.local && it.clientId in clientIds) }
        return (kept + new).sortedBy { Store.parse(it.createdAt)?.toInstant() }
    }
}
