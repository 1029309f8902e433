/*
 * Checks for deletion blockers via the API while holding a busy flag.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun deleteAccount(store: Store, deleteBusy: MutableState<Boolean>, confirmDelete: MutableState<Boolean>, blockers: MutableState<List<String>>, error: MutableState<String?>) {
    deleteBusy.value = true
    // An empty list opens the delete confirmation; otherwise the list goes to blockers and
    // confirmDelete is left as is.
    try { val b = store.api.closeBlockers(); if (b.isEmpty()) confirmDelete.value = true else blockers.value = b } catch (e: Exception) { error.value = e.message }
    deleteBusy.value = false
}
