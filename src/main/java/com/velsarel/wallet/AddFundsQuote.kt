package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlin.math.max

/** Converts the typed amount with the quoted rate and writes the result
 *  (at least 1) into the amount field. A failed quote leaves the field as it is. */
suspend fun addFundsQuote(
    store: Store,
    typed: Long,
    from: String,
    to: String,
    amount: MutableState<String>,
) {
    // runCatching swallows any failure. Example: 1000 at rate 0.0077 gives 8; at 0.0004 it rounds
    // to 0 and becomes 1.
    runCatching { store.api.abroadQuote(typed, from, to, null) }.onSuccess { q ->
        amount.value = max(1L, Math.round(typed * q.rate)).toString()
    }
}
