/*
 * Calls Notices.markRead with a null argument, saves its result as the unread count and has
 * notificationsReplace copy notices with read set.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun markNoticesRead(store: Store, load: MutableState<NLoad>, actionError: MutableState<String?>) {
    runCatching {
        Notices.markRead(store.api, null)
    }.onSuccess { result ->
        store.unreadNotices = result
        notificationsReplace(load) { copy(read = true) }
    }.onFailure { actionError.value = "Couldn't mark them read. Try again." }
}
