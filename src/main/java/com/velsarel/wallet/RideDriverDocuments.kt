/*
 * Holds the driver's verification flag and document list read from a JSON response; the
 * companion's parse builds it, mapping each entry of the documents array into a Doc.
 */
package com.velsarel.wallet

import org.json.JSONObject

/** The driver's verification documents and their read-only status. */
data class RideDriverDocuments(
    val verified: Boolean,
    val documents: List<Doc>
) {
    data class Doc(
        val type: String,
        val label: String,
        val required: Boolean,
        val needsExpiry: Boolean,
        val status: String,
        val rejectReason: String?,
        val expiresOn: String?
    )

    companion object {
        /**
         * Missing verified, required or needs_expiry keys read as false, because optBoolean
         * returns false instead of throwing.
         */
        fun parse(o: JSONObject): RideDriverDocuments = RideDriverDocuments(
            verified = o.optBoolean("verified"),
            documents = o.optJSONArray("documents").objects().map { d ->
                Doc(
                    type = d.optString("type"),
                    label = d.optString("label"),
                    required = d.optBoolean("required"),
                    needsExpiry = d.optBoolean("needs_expiry"),
                    status = d.optString("status"),
                    rejectReason = d.s("reject_reason"),
                    expiresOn = d.s("expires_on")
                )
            }
        )
    }
}
