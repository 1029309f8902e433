/*
 * Models a KYC document check read from a JSON object and turns its stage string into display
 * text. parse builds the check and its requirement list. title and detail map the stage to text,
 * and detail passes strings through Sw.t. For unknown stages, detail lists the titles of
 * unfinished requirements.
 */
package com.velsarel.wallet

import org.json.JSONObject

/** KYC document check; [stage] selects the shown title and detail. */
data class KycCheck(
    val status: String,
    val stage: String,
    val required: List<KycRequirement>,
    val note: String?,
    val canSubmit: Boolean,
) {
    /** Not started, missing, ready or info requested — the customer has to act. */
    val needsCustomer: Boolean
        get() = stage == "not_started" || stage == "missing" || stage == "ready" || stage == "info_requested"

    /**
     * Any unlisted stage, including "not_started", falls back to "Not started".
     */
    val title: String
        get() = when (stage) {
            "missing" -> "Missing documents"; "info_requested" -> "More info needed"
            "in_review" -> "In review"; "approved" -> "Approved"; "rejected" -> "Not approved"
            "ready" -> "Ready to send"; else -> "Not started"
        }

    /**
     * Example: stage "missing" with requirements A done and B not done fills %s with "B".
     */
    val detail: String
        get() = when (stage) {
            "info_requested" -> note?.let { "${Sw.t("We need more information:")} $it" }
                ?: Sw.t("We need more information. Check your messages from VelsaRel.")
            "in_review" -> Sw.t("In review. We'll message you when it's done.")
            "approved" -> Sw.t("Done")
            "rejected" -> Sw.t("Not approved. Contact VelsaRel support.")
            "ready" -> Sw.t("All documents added. Send them for review.")
            else -> Sw.t("Missing documents: %s", required.filterNot { it.done }.joinToString(", ") { it.title })
        }

    companion object {
        /**
         * Throws JSONException when "required", "status", "stage" or a requirement field is absent
         * or of the wrong type.
         */
        fun parse(o: JSONObject): KycCheck {
            val arr = o.getJSONArray("required")
            // note becomes null when its key is absent, JSON null or an empty string; canSubmit
            // defaults to false.
            return KycCheck(
                status = o.getString("status"),
                stage = o.getString("stage"),
                required = (0 until arr.length()).map { arr.getJSONObject(it) }.map { it.run {
                    val kinds = getJSONArray("kinds")
                    KycRequirement(getString("key"), (0 until kinds.length()).map { j -> kinds.getString(j) },
                        getString("en"), getString("sw"), getBoolean("done"))
                } },
                note = o.optString("note").takeIf { o.has("note") && !o.isNull("note") && it.isNotEmpty() },
                canSubmit = o.optBoolean("canSubmit"),
            )
        }
    }
}
