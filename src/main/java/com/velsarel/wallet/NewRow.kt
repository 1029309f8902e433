/*
 * Scanned item row with a pick flag; priceOk is false unless tzs parses to a number above zero, so
 * blank or bad text fails.
 */
package com.velsarel.wallet

data class NewRow(val item: ScanItem, val pick: Boolean, val tzs: String) {
    val priceOk: Boolean get() = (tzs.toDoubleOrNull() ?: 0.0) > 0
}
