/*
 * Draws two full-width rows, each with a label on the left and a value on the right. The label
 * takes the leftover width through weight(1f). The balance row reads store.available and formats
 * it with Pesa.money. The generic row shows the value string exactly as given.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Composable rows: one for the available balance and one for a labelled value.

@Composable
fun AvailableRow(store: Store) {
    // Row measures the unweighted amount first, so the label gets whatever width is left. clip
    // comes before background so the card colour follows the 22dp rounded corners.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(V29.card).padding(horizontal = 20.dp, vertical = 18.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(Sw.t("Available balance"), Modifier.weight(1f), style = V29.text(15)); Text(Pesa.money(store.available), style = V29.text(15, FontWeight.Medium)) }
}

@Composable
fun V29Row(label: String, value: String, bold: Boolean = false) {
    // Only the label goes through Sw.t, so callers must format value themselves. bold switches the
    // value from SemiBold to Bold. Unlike AvailableRow, this row has no card background, only
    // vertical padding.
    Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(Sw.t(label), Modifier.weight(1f), style = V29.text(15, color = V29.muted)); Text(value, style = V29.text(15, if (bold) FontWeight.Bold else FontWeight.SemiBold)) }
}
