package com.velsarel.wallet

import androidx.compose.runtime.MutableState

/** Completes a consult through the shared booking-action endpoint. On success the business data
 *  version is bumped and the sheet closes; on failure the error message is shown. */
internal suspend fun consultBooking(
    store: Store, booking: MarketBooking, account: BusinessAccount,
    outcome: MutableState<String>, advice: MutableState<String>,
    facility: MutableState<String>, medicines: MutableState<List<ListingRules.Medicine>>,
    close: () -> Unit, error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // Errors from building the body are caught too, so they surface as the error message.
    runCatching {
        val body = ListingRules.consultBody(outcome.value, advice.value, facility.value, medicines.value)
        store.api.bookingAction(booking.publicId, "consult", body, account.id)
    }.onSuccess {
        store.businessVersion++ // bump so business data is refetched
        close()
    }.onFailure {
        error.value = it.message
    }
    // Runs after either outcome, so busy is always cleared.
    busy.value = false
}
