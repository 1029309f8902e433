package com.velsarel.wallet

import org.json.JSONObject

/** One message in a circle's group chat; a red packet comes as a message carrying [packet]. */
data class GroupMessage(val seq: Int, val mine: Boolean, val name: String, val text: String, val at: String, val packet: Packet?) {
    /** [status] is as this member sees it: open, claimed (you took a share), all_claimed or expired. */
    data class Packet(
        val id: String, val note: String?, val share: Double, val currency: String,
        val claimed: Int, val shares: Int, val claimers: List<String>, val status: String,
    )

    companion object {
        fun parse(o: JSONObject): GroupMessage = GroupMessage(
            o.getInt("seq"), o.optBoolean("mine"), o.optString("name"), o.optString("text"), o.optString("at"),
            o.optJSONObject("packet")?.let { p ->
                val who = p.optJSONArray("claimers")
                Packet(
                    p.getString("id"), p.s("note"), p.optDouble("share", 0.0), p.optString("currency", "TZS"),
                    p.optInt("claimed"), p.optInt("shares"), (0 until (who?.length() ?: 0)).map { who!!.getString(it) },
                    p.optString("status", "open"),
                )
            },
        )
    }
}
