package com.velsarel.wallet

/** The clinician's decision on an interpreted test result. */
data class MarketConsult(
    /** hospital | clinic | test | prescription */
    val outcome: String,
    val advice: String,
    val medicines: List<Medicine>,
    /** Where to go, when the outcome names a place; may be null. */
    val facility: String?,
    val issuedAt: String,
    val issuedBy: String,
    val license: String?,
) {
    /** One-line statement of what the clinician decided. */
    val heading: String
        get() = Sw.t(
            mapOf(
                "hospital" to "Go to a hospital",
                "clinic" to "Go to a clinic",
                "test" to "Get a test",
                "prescription" to "Prescription",
            )[outcome] ?: "Doctor's advice"
        )
}
