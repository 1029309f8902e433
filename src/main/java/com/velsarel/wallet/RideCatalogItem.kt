/*
 * Pairs a numeric id with a name; data-class equality compares both.
 */
package com.velsarel.wallet

data class RideCatalogItem(val id: Int, val name: String)
