package com.velsarel.wallet

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadSoloSettings(store: Store) {
    // On failure the previous store.solo stays and the error is dropped.
    runCatching { soloSettings(store.api) }.onSuccess { store.solo = it }
}

suspend fun connectSoloGmail(
    store: Store,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    ctx: Context,
) {
    // Clears any earlier error and notice so only this attempt's outcome shows.
    busy.value = true; error.value = null; store.soloNotice = null
    try {
        val url = soloGmailConnect(store.api)
        if (url != null) openInApp(ctx, url)
        else error.value = Sw.t("Couldn't open Google. Try again.")
    } catch (e: Exception) { error.value = e.message }
    busy.value = false
}

suspend fun disconnectSoloGmail(store: Store, busy: MutableState<Boolean>, error: MutableState<String?>) {
    busy.value = true; error.value = null
    try {
        soloGmailDisconnect(store.api)
        // Refetches settings so store.solo shows the new state; skipped if disconnect throws.
        store.solo = soloSettings(store.api)
    } catch (e: Exception) { error.value = e.message }
    busy.value = false
}
