/*
 * Cancels a solo task via the store API under a busy flag; a non-null reply replaces the task, and
 * an exception's message fills error.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun cancelTask(
    store: Store,
    t: SoloTask,
    busy: MutableState<Boolean>,
    task: MutableState<SoloTask?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        store.api.soloCancel(t.id)?.let { task.value = it }
    } catch (e: Exception) {
        error.value = e.message
    }
    busy.value = false
}
