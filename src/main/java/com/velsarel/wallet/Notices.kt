package com.velsarel.wallet

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers for /api/v1/notifications: parsing pages, fetching them, marking notices read,
 * resolving deep links and grouping notices by day.
 */
object Notices {

    /**
     * JSON null, a missing key and an empty string all come back as null.
     */
    private fun str(j: JSONObject, k: String): String? =
        if (j.isNull(k)) null else j.optString(k).takeIf { it.isNotEmpty() }

    /** Parse one /api/v1/notifications page; items without a valid createdAt are skipped. */
    fun parse(j: JSONObject): NoticePage {
        val arr = j.optJSONArray("items")
        val items = buildList {
            // A missing items array yields an empty page rather than an error.
            for (i in 0 until (arr?.length() ?: 0)) {
                val o = arr!!.getJSONObject(i)
                // An absent or unparseable createdAt drops only that item, but a missing id throws
                // and fails the whole page.
                val at = runCatching { Instant.parse(o.getString("createdAt")) }.getOrNull() ?: continue
                add(
                    Notice(
                        id = o.getString("id"),
                        kind = o.optString("kind"),
                        title = o.optString("title"),
                        body = o.optString("body"),
                        tab = str(o, "tab"),
                        ref = str(o, "ref"),
                        url = str(o, "url"),
                        at = at,
                        read = o.optBoolean("read")
                    )
                )
            }
        }
        // A missing unread reads as 0, and a missing or empty next means no further page.
        return NoticePage(items, j.optInt("unread"), str(j, "next"))
    }

    /** Fetches one page of up to 30 notices in the current language (?lang=&limit=&before=<cursor>). */
    suspend fun page(api: Api, before: String? = null): NoticePage {
        val q = buildMap {
            put("lang", Sw.lang)
            put("limit", "30")
            if (before != null) put("before", before)
        }
        return parse(api.call("GET", "api/v1/notifications", q) as JSONObject)
    }

    /** Mark read (null ⇒ all) and return the server's unread count. */
    suspend fun markRead(api: Api, ids: List<String>?): Int {
        // An empty list is sent as ids [], not as all. Only null marks everything read.
        val body = if (ids == null) JSONObject().put("all", true) else JSONObject().put("ids", JSONArray(ids))
        return (api.call("POST", "api/v1/notifications/read", body = body) as JSONObject).optInt("unread")
    }

    /**
     * A notice's deep link: its url parsed by DeepLink (SoloGmail links are dropped); a notice
     * without a url is routed by Push from its kind/tab/ref. null ⇒ no link.
     */
    fun link(n: Notice): DeepLink? {
        // A present url wins outright: if DeepLink cannot parse it, or it is SoloGmail, the result
        // is null with no fallback to Push.
        n.url?.let { raw ->
            return DeepLink.parse(raw)?.takeIf { it !is DeepLink.SoloGmail }
        }
        return Push.route(listOfNotNull("kind" to n.kind, n.tab?.let { "tab" to it }, n.ref?.let { "ref" to it }).toMap())
    }

    /**
     * Groups notices by local day, labelled "Today" / "Yesterday" / date, order preserved.
     */
    fun byDay(
        items: List<Notice>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): List<Pair<String, List<Notice>>> =
        items.groupBy { it.at.atZone(zone).toLocalDate() }.map { (day, group) ->
            val label = when (day) {
                today -> "Today"
                today.minusDays(1) -> "Yesterday"
                else -> day.format(
                    DateTimeFormatter.ofPattern(
                        if (day.year == today.year) "d MMMM" else "d MMMM yyyy",
                        if (Sw.on) Locale.forLanguageTag("sw") else Locale.UK
                    )
                )
            }
            // groupBy keeps days in first-appearance order and notices in input order, so a
            // newest-first list stays newest first.
            label to group
        }
}
