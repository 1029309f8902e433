package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/** The token as grouped by [BillRules.grouped], large, bold and centred. */
@Composable
internal fun billTokenTitle(tok: String) {
    // Grouping affects only the displayed text; tok is unchanged.
    T(BillRules.grouped(tok), 26, FontWeight.Bold, align = TextAlign.Center)
}
