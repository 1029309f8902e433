/*
 * Loads a task by id into the sheet's task and error state by handing everything to
 * soloTaskSheetLoad.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun loadTaskInSheet(
    store: Store,
    id: String,
    task: MutableState<SoloTask?>,
    error: MutableState<String?>,
) {
    soloTaskSheetLoad(store, id, task, error)
}
