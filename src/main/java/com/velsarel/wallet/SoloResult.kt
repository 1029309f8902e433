/*
 * Holds one result entry: its kind, id, title and an optional detail.
 */
package com.velsarel.wallet

data class SoloResult(
    val kind: SoloResultKind,
    val id: String,
    val title: String,
    val detail: String?,
)
