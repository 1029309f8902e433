/*
 * Adapts the booking form's confirm action into a no-argument click callback. The class captures
 * every form state holder and, on invoke, passes them to a function that flags the form busy and
 * launches the submit in the given scope. The submit later writes the new booking or an error
 * message into those same holders and then clears busy.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BookListingConfirmClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val extra: MutableState<String?>,
    private val dated: Boolean,
    private val listing: MarketListing,
    private val start: MutableState<LocalDate>,
    private val slot: MutableState<String>,
    private val end: MutableState<LocalDate>,
    private val returnAt: MutableState<String>,
    private val store: Store,
    private val qty: Int,
    private val note: MutableState<String>,
    private val done: MutableState<MarketBooking?>,
) : Function0<Unit> {
    override fun invoke() = bookListingConfirm(scope, busy, error, extra, dated, listing, start, slot, end, returnAt, store, qty, note, done)
}

// Marks the booking busy and clears the last error before the submit starts, so a second tap can't book twice.
private fun bookListingConfirm(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, extra: MutableState<String?>,
    dated: Boolean, listing: MarketListing, start: MutableState<LocalDate>, slot: MutableState<String>,
    end: MutableState<LocalDate>, returnAt: MutableState<String>, store: Store, qty: Int, note: MutableState<String>,
    done: MutableState<MarketBooking?>,
) {
    busy.value = true; error.value = null
    // launch returns at once, so busy stays true until bookListingSubmit resets it after the
    // request finishes.
    scope.launch { bookListingSubmit(dated, listing, start, slot, end, returnAt, store, qty, note, done, error, busy) }
}
