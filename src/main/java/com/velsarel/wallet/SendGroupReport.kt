/*
 * Sends the current report text for the circle through store.api. It sets notice on success or
 * error on failure, and runCatching keeps exceptions from propagating.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

private suspend fun sendGroupReport(
    store: Store,
    circle: Circle,
    reportText: MutableState<String>,
    notice: MutableState<String>,
    error: MutableState<String>,
) {
    runCatching { store.api.reportGroup(circle.id, reportText.value) }
        .onSuccess {
            notice.value = Sw.t("Reported. VelsaRel staff will look at it.")
        }.onFailure {
            error.value = Sw.t("Couldn't send the report. Try again.")
        }
}
