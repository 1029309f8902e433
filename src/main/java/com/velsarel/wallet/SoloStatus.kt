package com.velsarel.wallet

/**
 * Status of a task. [wire] is the state string used on the wire; [en] and
 * [sw] are the English and Swahili display labels.
 */
enum class SoloStatus(val wire: String, val en: String, val sw: String) {
    WORKING("working", "Working", "Inafanyika"),
    NEEDS_INPUT("needs_input", "Needs you", "Inakuhitaji"),
    DONE("done", "Done", "Imekamilika"),
    FAILED("failed", "Failed", "Imeshindikana"),
    CANCELLED("cancelled", "Cancelled", "Imesitishwa");

    val label: String
        get() = if (Sw.on) sw else en

    companion object {
        /**
         * Exact, case-sensitive match on the wire string; null or an unrecognised value yields
         * null rather than a default status.
         */
        fun of(s: String?) = entries.firstOrNull { it.wire == s }
    }
}
