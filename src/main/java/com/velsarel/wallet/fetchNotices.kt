/*
 * Runs notificationsFetch with the store and load state, swallowing any exception it throws.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

suspend fun fetchNotices(
    studioScope: ColumnScope,
    store: Store,
    load: MutableState<NLoad>
) {
    runCatching {
        notificationsFetch(store, load)
    }
}
