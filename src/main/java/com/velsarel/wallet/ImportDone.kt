/*
 * Bundles integer tallies, a live flag and the failed ImportResult entries.
 */
package com.velsarel.wallet

internal data class ImportDone(
    val added: Int, val live: Boolean, val prices: Int,
    val failed: List<ImportResult>, val skipped: Int,
)
