/*
 * Formats prices as TZS labels, draws a filled or hollow check icon, and runs a refresh callback
 * only when a boolean state flag is off. The rest are one-line setters, and each writes its value
 * straight into a Compose state holder the caller owns. A Compose composable that reads a holder
 * recomposes after the write.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Renders "TZS 50,000", or with an offer: "TZS 50,000, offer TZS 45,000". */
internal fun amountLabel(price: Double, comparePrice: Double?): String {
    // Locale.US keeps comma grouping whatever the device locale, and "%,.0f" rounds to whole
    // units: 49999.6 becomes "TZS 50,000".
    val base = "TZS " + String.format(java.util.Locale.US, "%,.0f", price)
    // A null comparePrice returns the base alone, and any non-null value adds the offer part, even
    // one equal to price.
    return if (comparePrice != null) {
        base + ", " + Sw.t("offer %s", "TZS " + String.format(java.util.Locale.US, "%,.0f", comparePrice))
    } else base
}

@Composable
internal fun Tick(done: Boolean) {
	val tint = if (done) K.ink else K.inkFaint
	// The content description is null, so screen readers get no label for this icon.
	androidx.compose.material3.Icon(if (done) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null, Modifier.size(24.dp), tint)
}

/** Runs [refresh] only while the import screen's flag is not set. */
private fun importScreenGate(refresh: () -> Unit, active: MutableState<Boolean>) {
	// When the flag is true the refresh is dropped, and nothing here retries it later.
	if (!importScreenFlag(active)) {
		refresh()
	}
}

private fun importScreenFlag(s: MutableState<Boolean>) = s.value

private fun setStoreLoad(s: MutableState<StoreLoad>, v: StoreLoad) { s.value = v }

private fun setCardIndex(i: MutableIntState, v: Int) { i.intValue = v }

private fun setSheetStore(s: MutableState<MyShopStore?>, v: MyShopStore?) { s.value = v }

/**
 * Null and an empty list are distinct values, and this setter stores either one unchanged.
 */
internal fun setSheetOrders(s: MutableState<List<MyShopOrder>?>, v: List<MyShopOrder>?) { s.value = v }

internal fun setSheetProducts(s: MutableState<List<MyShopProduct>?>, v: List<MyShopProduct>?) { s.value = v }

private fun setSheetText(s: MutableState<String>, v: String) { s.value = v }

private fun setSheetValue(s: MutableState<Long?>, v: Long?) { s.value = v }

/**
 * Any Int is stored without a bounds check, so callers must keep the index in range.
 */
private fun setSheetIndex(s: MutableIntState, v: Int) { s.intValue = v }

internal fun setOrderNote(s: MutableState<String>, v: String) { s.value = v }

private fun setOrderReason(s: MutableState<String?>, v: String?) { s.value = v }

private fun setImportText(s: MutableState<String>, v: String) { s.value = v }

private fun setImportScan(s: MutableState<StoreScan?>, v: StoreScan?) { s.value = v }

private fun setImportRows(s: MutableState<List<NewRow>>, v: List<NewRow>) { s.value = v }

private fun setImportUpdates(s: MutableState<List<ScanUpdate>>, v: List<ScanUpdate>) { s.value = v }

private fun setImportPath(s: MutableState<String?>, v: String?) { s.value = v }

private fun setImportNote(s: MutableState<String?>, v: String?) { s.value = v }

private fun setImportCode(s: MutableState<String?>, v: String?) { s.value = v }

private fun setImportDone(s: MutableState<ImportDone?>, v: ImportDone?) { s.value = v }
