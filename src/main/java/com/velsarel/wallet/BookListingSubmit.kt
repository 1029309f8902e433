/*
 * Builds a booking request from the form state, sends it, and writes the outcome back: on success
 * the new booking plus a store refresh, on failure the exception message, then busy is cleared.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal suspend fun bookListingSubmit(dated: Boolean, listing: MarketListing, start: MutableState<LocalDate>, slot: MutableState<String>, end: MutableState<LocalDate>, returnAt: MutableState<String>, store: Store, qty: Int, note: MutableState<String>, done: MutableState<MarketBooking?>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    // Dated listings book a date range; others book a slot, rentals also a return time.
    val s = if (dated) start.value.toString() else slot.value
    val e = if (dated) end.value.toString() else if (listing.category == "rental") returnAt.value else null
    // Only farm listings send a quantity; every other category sends null.
    val q = if (listing.category == "farm") qty else null
    val result = runCatching { store.api.book(listing, s, e, q, note.value) }
    if (result.isSuccess) { done.value = result.getOrThrow(); store.refresh() }
    result.exceptionOrNull()?.let { error.value = it.message }
    busy.value = false
}
