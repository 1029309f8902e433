/*
 * Submits the report reason and details, closes only when submit reports success, then clears busy
 * once submit has returned.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun submitReport(submit: suspend (String, String) -> Boolean, close: () -> Unit, reason: MutableState<String>, details: MutableState<String>, busy: MutableState<Boolean>) {
    val ok = submit(reason.value, details.value); if (ok) close(); busy.value = false
}
