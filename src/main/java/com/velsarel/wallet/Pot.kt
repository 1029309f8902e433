/*
 * Holds one group-gift pot's details, totals and contributors, plus a flag derived from its
 * status.
 */
package com.velsarel.wallet

/** A group-gift pot. */
data class Pot(
    val id: String,
    val title: String,
    val occasion: String,
    val forName: String,
    val goal: Double?,
    val status: String,
    val total: Double,
    val contributors: Int,
    val isOrganiser: Boolean,
    val people: List<PotPerson>,
    val link: String,
) {
    /**
     * Case-sensitive exact match, so "Open" or any other status counts as not open.
     */
    val open get() = status == "open"
}
