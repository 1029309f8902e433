/*
 * Holds one scan's result: items to add or update, a count of unchanged items, and gone entries.
 */
package com.velsarel.wallet

data class StoreScan(
    val source: String,
    val host: String?,
    val verified: Boolean,
    val code: String?,
    val ai: Boolean,
    val publishPass: String?,
    val add: List<ScanItem>,
    val update: List<ScanUpdate>,
    val unchanged: Int,
    val gone: List<String>,
)
