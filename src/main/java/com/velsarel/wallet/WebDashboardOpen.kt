/*
 * Fetches the business dashboard URL and opens it with an ACTION_VIEW intent. Failures other than
 * cancellation show their message or a translated fallback, and busy is cleared in every case.
 */
package com.velsarel.wallet

import java.util.concurrent.CancellationException

suspend fun openWebDashboard(
    store: Store,
    ctx: android.content.Context,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val url = store.api.businessDashboardUrl()
        // Only secure dashboard links are opened
        require(url.startsWith("https://"))
        ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
    } catch (e: Exception) {
        // Let coroutine cancellation propagate
        if (e is CancellationException) throw e
        // A non-https URL fails require with the message "Failed requirement.", so that text is
        // shown instead of the fallback.
        error.value = e.message ?: Sw.t("Couldn't open the dashboard. Try again.")
    } finally {
        busy.value = false
    }
}
