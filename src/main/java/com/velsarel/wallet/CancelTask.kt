package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun canceltask(
    store: Store,
    t: SoloTask,
    busyDelegate: MutableState<Boolean>,
    taskDelegate: MutableState<SoloTask?>,
    errorDelegate: MutableState<String?>,
) {
    busyDelegate.value = true
    try {
        // A null result leaves the current task in place.
        store.api.soloCancel(t.id)?.let { taskDelegate.value = it }
    } catch (e: Exception) {
        errorDelegate.value = e.message
    }
    // Also runs after a caught Exception, so busy clears on failure.
    busyDelegate.value = false
}
