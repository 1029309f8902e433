/*
 * Fetches the page at next, saves its unread count and appends its notices to a ready list; a
 * failure sets actionError, and more is cleared either way.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun loadMoreNotices(
    store: Store,
    next: String,
    load: MutableState<NLoad>,
    failed: String,
    actionError: MutableState<String?>,
    more: MutableState<Boolean>
) {
    runCatching {
        Notices.page(store.api, next)
    }.onSuccess { page ->
        store.unreadNotices = page.unread
        val current = load.value as? NLoad.Ready ?: return@onSuccess
        // Ids already loaded are skipped, so overlapping pages add no duplicates.
        val seen = current.items.map { it.id }.toSet()
        load.value = NLoad.Ready(current.items + page.items.filterNot { it.id in seen }, page.next)
    }.onFailure { actionError.value = failed }
    more.value = false
}
