package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Starts a card top-up and opens the hosted payment page it returns in the
 *  browser, remembering the expected credit and the reference to wait for. */
suspend fun cardTopUp(
    store: Store,
    amount: Double,
    charge: String,
    context: Context,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    intoUsd: MutableState<Boolean>,
    serverCredit: MutableState<Double?>,
    waitingFor: MutableState<String?>,
) {
    // Clears the previous error before the call; the finally block resets busy on every exit,
    // including the early return.
    busy.value = true; failure.value = null
    try {
        val up = store.api.startUsdCardTopUp(amount, charge, intoUsd.value)
        // Open the page only when it is an https address.
        if (!up.redirectUrl.startsWith("https://")) {
            failure.value = "The payment page couldn't be opened. Try again."
            return
        }
        // Set only after the https check passes, so a rejected page leaves no credit or reference
        // pending.
        serverCredit.value = up.receive
        waitingFor.value = up.reference
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(up.redirectUrl)),
        )
    } catch (e: Exception) {
        // The message can be null, which clears the shown error.
        failure.value = e.message
    } finally {
        busy.value = false
    }
}
