/*
 * Fetches Solo settings into the store and starts or ends a Gmail link through its API, raising a
 * caller-owned busy flag around each call and putting any exception message into the caller's
 * error state.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadSoloSettings(store: Store) {
    // A failed fetch is dropped silently, leaving store.solo unchanged.
    runCatching { store.api.soloSettings() }.onSuccess { store.solo = it }
}

suspend fun connectSoloGmail(
    store: Store,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    ctx: Context,
) {
    busy.value = true; error.value = null; store.soloNotice = null
    try {
        val url = store.api.soloGmailConnect()
        if (url != null) openInApp(ctx, url)
        else error.value = Sw.t("Couldn't open Google. Try again.")
    } catch (e: Exception) { error.value = e.message }
    busy.value = false
}

suspend fun disconnectSoloGmail(store: Store, busy: MutableState<Boolean>, error: MutableState<String?>) {
    busy.value = true; error.value = null
    try {
        store.api.soloGmailDisconnect()
        store.solo = store.api.soloSettings()
    } catch (e: Exception) { error.value = e.message }
    busy.value = false
}
