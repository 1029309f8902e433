/*
 * Two booking sheets that keep their form state in remembered Compose state. ReportProblemSheet
 * collects a reason and details, then sends them through onSubmit in a coroutine and closes once
 * the call returns. ConsultSheet creates the outcome form's state holders and passes them, with
 * the store, business, booking and close callback, to ConsultSheetContent, whose result is applied
 * inside the sheet frame.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** "Report a problem" on a booking: a reason and what happened; [onSubmit] opens the dispute. */
@Composable
fun ReportProblemSheet(b: MarketBooking, onDismiss: () -> Unit, onSubmit: suspend (String, String) -> Boolean) {
    // Null means no reason is chosen yet, which keeps Send disabled. That is why the reason!! in
    // the launch below cannot meet null.
    var reason by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    SheetFrame("Report a problem", "Back" to onDismiss) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Headline(b.title, 24)
            T("${b.businessName} · ${b.money(b.amount)}", 14, color = K.inkFaint)
            T("What went wrong?", 15, FontWeight.SemiBold)
            for ((id, label) in MarketDispute.reasons) ShopChip(Sw.t(label), reason == id) { reason = id }
            // Input is cut to 1000 characters, so pasting 1200 keeps only the first 1000.
            InputBox(details, { details = it.take(1000) }, Sw.t("Tell the business what happened"), lines = 3..6)
            // Send needs no call in flight, a chosen reason, and details with a non-space
            // character; "   " fails isNotBlank.
            PrimaryPill(if (busy) Sw.t("Sending…") else Sw.t("Send report"), !busy && reason != null && details.isNotBlank()) {
                // Set before the launch, so the pill turns disabled and reads "Sending…" while
                // onSubmit runs.
                busy = true
                scope.launch {
                    // The list underneath reloads on success and shows the report; a failure shows there too.
                    onSubmit(reason!!, details.trim())
                    // Whatever onSubmit returns, busy is cleared and the sheet closes.
                    busy = false
                    onDismiss()
                }
            }
        }
    }
}

/** Sheet.Consult: the doctor's outcome for an online consultation. */
@Composable
fun ConsultSheet(store: Store, b: BusinessAccount, bk: MarketBooking, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts on the first component of the first entry in ListingRules.outcomes; an empty list
    // would throw at first composition.
    val outcome = remember { mutableStateOf(ListingRules.outcomes.first().first) }
    val facility = remember { mutableStateOf("") }
    val advice = remember { mutableStateOf("") }
    // One blank medicine row, so the form opens with a line ready to fill.
    val medicines = remember { mutableStateOf(listOf(ListingRules.Medicine("", "", ""))) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    SheetFrame("Write the outcome", "Close" to close) {
        // The MutableState holders themselves are passed, not their values, so the content can
        // read and write them while they stay remembered here across recomposition.
        ConsultSheetContent(bk, scope, store, b, close, outcome, facility, advice, medicines, error, busy)(this)
    }
}
