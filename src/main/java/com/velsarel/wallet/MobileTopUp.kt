package com.velsarel.wallet

import androidx.compose.runtime.MutableState

/** Submits the entered payment code for the pending top-up reference. On
 *  success the code prompt closes; otherwise the server's message is shown. */
suspend fun submitMobileTopUpCode(
    store: Store,
    ref: String,
    sendingCode: MutableState<Boolean>,
    code: MutableState<String>,
    needsCode: MutableState<Boolean>,
    codeMessage: MutableState<String?>,
) {
    sendingCode.value = true
    val outcome = store.api.submitPaymentCode(ref, code.value)
    sendingCode.value = false
    if (outcome.ok) {
        // The code is cleared only on success, so a rejected code stays in the field next to the
        // server's message.
        needsCode.value = false; code.value = ""
    } else codeMessage.value = outcome.message
}
