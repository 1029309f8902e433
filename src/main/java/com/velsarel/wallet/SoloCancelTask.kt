/*
 * Asks the API to cancel a task, then swaps the returned task into the chat's task list by
 * matching id.
 */
package com.velsarel.wallet

import kotlinx.coroutines.CoroutineScope

internal class SoloCancelTask(
    private val store: Store,
    private val t: SoloTask,
    private val s: SoloChat,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any failure becomes null, which leaves the task list unchanged.
        val task = runCatching { store.api.soloCancel(t.id) }.getOrNull()
        if (task != null) s.tasks = s.tasks.map { if (it.id == task.id) task else it }
    }
}
