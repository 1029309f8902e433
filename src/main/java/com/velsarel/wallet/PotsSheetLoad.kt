/*
 * Fetches a pot by id: success opens it and clears link, failure sets a translated error.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun loadPot(
    store: Store,
    id: String?,
    opened: MutableState<Pot?>,
    link: MutableState<String>,
    error: MutableState<String>,
) {
    // A null id also fails here.
    runCatching { store.api.pot(id!!) }
        .onSuccess { opened.value = it; link.value = "" }
        .onFailure { error.value = Sw.t("That pot isn't available.") }
}
