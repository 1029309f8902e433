/*
 * Wraps the consult form's state in a no-argument callback. Invoking it marks the form busy,
 * clears the old error and launches consultBooking in the given scope. consultBooking reads the
 * form values when it runs and resets busy after either outcome.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConsultSubmitAction(
    val scope: CoroutineScope,
    val outcome: MutableState<String>,
    val advice: MutableState<String>,
    val store: Store,
    val booking: MarketBooking,
    val account: BusinessAccount,
    val facility: MutableState<String>,
    val medicines: MutableState<List<ListingRules.Medicine>>,
    val error: MutableState<String?>,
    val busy: MutableState<Boolean>,
    val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onConsultSubmit(scope, outcome, advice, store, booking, account, facility, medicines, error, busy, close)
    }
}

// Marks the form busy at once, so a second tap can't save twice, then saves the outcome.
fun onConsultSubmit(
    scope: CoroutineScope, outcome: MutableState<String>, advice: MutableState<String>, store: Store,
    booking: MarketBooking, account: BusinessAccount, facility: MutableState<String>,
    medicines: MutableState<List<ListingRules.Medicine>>, error: MutableState<String?>, busy: MutableState<Boolean>,
    close: () -> Unit,
) {
    busy.value = true
    // Clears any stale message from an earlier attempt; consultBooking sets it again only on
    // failure.
    error.value = null
    // Returns at once, and busy stays true until the launched call completes.
    scope.launch { consultBooking(store, booking, account, outcome, advice, facility, medicines, close, error, busy) }
}
