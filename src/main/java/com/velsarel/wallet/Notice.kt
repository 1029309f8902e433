package com.velsarel.wallet

import java.time.Instant

// One entry of the notifications feed.
data class Notice(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val tab: String?,
    val ref: String?,
    val url: String?,
    val at: Instant,
    val read: Boolean
)
