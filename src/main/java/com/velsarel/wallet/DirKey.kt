package com.velsarel.wallet

/** Keyed on category (or search) + city, never on a coordinate. */
data class DirKey(val city: String, val category: String?, val q: String)
