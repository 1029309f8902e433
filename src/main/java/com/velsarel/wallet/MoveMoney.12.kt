package com.velsarel.wallet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler of the mobile top-up form: starts the submission in the form's scope.
private fun mobileTopUpSubmitEntry(scope: CoroutineScope, store: Store, network: String, payment: MutableState<String>, phone: MutableState<String>, carrierChecked: MutableState<Boolean>, carrier: MutableState<String>) {
    // launch returns at once, so the click handler never blocks; the submission's lifetime and
    // failures belong to scope.
    scope.launch { mobileTopUpSubmitHandler(store, network, payment, phone, carrierChecked, carrier) }
}

// Click handler of the mobile top-up request: does nothing until an amount is known.
private fun mobileTopUpRequestEntry(rate: Long?, scope: CoroutineScope, gatewaysOnly: Boolean, store: Store, country: String, rail: Pesa.Rail, shillings: String, code: String, amountEntered: MutableState<String>, result: MutableState<String>, offerSavings: MutableState<Boolean>, offeredGateway: MutableState<String>, context: Context, requestState: MutableState<String>) {
    // A null rate makes the click a no-op; no coroutine starts and no state changes until a rate
    // exists.
    if (rate != null) {
        // Inside the null check, rate is passed on as a non-null Long.
        scope.launch { mobileTopUpRequestHandler(gatewaysOnly, store, country, rate, rail, shillings, code, amountEntered, result, offerSavings, offeredGateway, context, requestState) }
    }
}

@Composable private fun Notice(icon: androidx.compose.ui.graphics.vector.ImageVector, text: String, tint: Color) {
    // Top alignment keeps the icon beside the first line when the text wraps.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The null description leaves the icon out of accessibility; the text carries the meaning.
        // Padding applied after size stays inside the 14 dp box, nudging the glyph down.
        Icon(icon, null, Modifier.size(14.dp).padding(top = 1.dp), tint = tint)
        T(text, 12, color = tint)
    }
}
