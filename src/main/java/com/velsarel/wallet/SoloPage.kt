package com.velsarel.wallet

/** One page of the thread plus the cursor for the next page. */
data class SoloPage(val messages: List<SoloMessage>, val next: String?)
