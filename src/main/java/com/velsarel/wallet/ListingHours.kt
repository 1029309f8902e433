package com.velsarel.wallet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Weekly opening hours with blocked dates; the scalars are booking rules (minutes/days).
 */
data class ListingHours(
    val week: List<List<List<Int>>>,   // [day][[startMin, endMin], …]
    val off: List<String>,             // blocked dates
    val slot: Int, val gap: Int, val notice: Int, val ahead: Int,
) {
    /**
     * Writes every key that parse reads.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("week", JSONArray(week.map { day -> JSONArray(day.map { JSONArray(it) }) }))
        .put("off", JSONArray(off))
        .put("slot", slot).put("gap", gap).put("notice", notice).put("ahead", ahead)

    /**
     * In standard, 480 and 1080 are minutes after midnight: 8×60 and 18×60.
     */
    companion object {
        /** Every day 08:00–18:00 — the default schedule. */
        val standard = ListingHours(
            week = List(7) { listOf(listOf(480, 1080)) },
            off = emptyList(), slot = 120, gap = 0, notice = 120, ahead = 30,
        )

        // Null input or a missing week gives null; missing slot, notice and ahead take the
        // standard values, and a missing gap becomes 0.
        @Throws(JSONException::class)
        fun parse(o: JSONObject?): ListingHours? = o?.let {
            // A missing week is unusable.
            val weekArr = it.optJSONArray("week") ?: return null
            // Each window keeps only its first two numbers; day count and start-before-end are
            // left to valid().
            ListingHours(
                week = (0 until weekArr.length()).map { d ->
                    val opsDay = weekArr.getJSONArray(d)
                    (0 until opsDay.length()).map { w -> opsDay.getJSONArray(w).let { ww -> listOf(ww.getInt(0), ww.getInt(1)) } }
                },
                off = it.optJSONArray("off").strings(),
                slot = it.optInt("slot", 120), gap = it.optInt("gap"),
                notice = it.optInt("notice", 120), ahead = it.optInt("ahead", 30),
            )
        }

        /** Seven days, each window a [start, end] pair with start before end. */
        fun valid(h: ListingHours): Boolean =
            h.week.size == 7 && h.week.all { day -> day.all { it.size == 2 && it[0] < it[1] } }
    }
}
