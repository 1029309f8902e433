/*
 * Sends a scam report built from the phone, reason and note states through the store API,
 * reporting progress, error message and completion through Compose state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun submitScamReport(
    store: Store,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    phone: MutableState<String>,
    reason: MutableState<String>,
    note: MutableState<String>,
    done: MutableState<Boolean>,
) {
    busy.value = true
    error.value = null
    try {
        store.api.reportScam(phone.value, reason.value, note.value)
        done.value = true
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs after both success and failure, so the busy state is cleared either way.
        busy.value = false
    }
}
