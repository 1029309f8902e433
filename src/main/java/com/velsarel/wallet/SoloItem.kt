package com.velsarel.wallet

/** One thing Solo found — an id plus display fields. */
data class SoloItem(val id: String, val title: String, val detail: String?)
