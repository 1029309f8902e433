/*
 * Shows a Compose button that opens the business web dashboard, keeping a busy flag and an
 * optional error message in remembered state. A tap sets the flag, clears any old error and
 * launches a coroutine that calls openWebDashboard. That coroutine turns any exception into a
 * message and always clears the flag when it finishes.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading a state's value inside composition subscribes the caller to later changes.
 */
private fun businessTabLoad(state: MutableState<Load>) = state.value

private fun businessTabActivities(state: MutableState<List<BusinessActivity>>) = state.value

private fun businessTabCount(state: MutableIntState) = state.intValue

@Composable
internal fun WebDashboardButton(store: Store) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This flag is true from the tap until the coroutine's finally block, and it drives both the
    // label and the tap guard.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        OutlinePill(if (webDashboardButtonOpening(busy)) "Opening…" else "Open business dashboard", onClick = {
            onWebDashboardButtonClick(scope, busy, error, store, context)
        })
        // Red error text appears only while a message is set, and each new tap clears it.
        webDashboardButtonMessage(error)?.let { message -> T(message, 13, color = k.negative) }
    }
}

private fun webDashboardButtonOpening(state: MutableState<Boolean>) = state.value

private fun setWebDashboardButtonOpening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun webDashboardButtonMessage(state: MutableState<String?>) = state.value

private suspend fun webDashboardButtonCoroutine(
    store: Store,
    context: Context,
    state: MutableState<String?>,
    state1: MutableState<Boolean>,
) {
    try {
        openWebDashboard(store, context, state, state1)
    } catch (e: Exception) {
        // An ApiError's message is used as it is, while other exceptions fall back to fixed text
        // when their message is null.
        val message = if (e is ApiError) {
            e.message
        } else {
            e.message ?: "Couldn't open the web dashboard."
        }
        setWebDashboardButtonMessage(state, message)
    } finally {
        // The finally block runs on success, on failure and on cancellation, so the label cannot
        // stay on "Opening…".
        setWebDashboardButtonOpening(state1, false)
    }
}

private fun setWebDashboardButtonMessage(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun onWebDashboardButtonClick(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    state1: MutableState<String?>,
    store: Store,
    context: Context,
) {
    // Ignore taps while an open is already in progress.
    if (webDashboardButtonOpening(state)) {
        return
    }
    // The flag is set before launch, so a second tap returns early before the first coroutine has
    // started.
    setWebDashboardButtonOpening(state, true)
    setWebDashboardButtonMessage(state1, null)
    scope.launch {
        // The error state goes before the busy state here, the reverse of this function's own
        // parameter order.
        webDashboardButtonCoroutine(store, context, state1, state)
    }
}
