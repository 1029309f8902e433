/*
 * Renders one lazy-list row: it looks up the task at the given index, which must lie within items,
 * and shows it as a task card built from its id with the shared chat, store, callback and scope.
 */
package com.velsarel.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

internal class SoloTaskItemContent(
    private val items: List<SoloTask>,
    private val chat: SoloChat,
    private val store: Store,
    private val open: (Any) -> Unit,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val task = items[index]
        SoloCardView(SoloCard.Task(task.id), chat, store, open, scope, true)
    }
}
