/*
 * Shows a sheet that collects a taxpayer number (TIN) and a business licence number for business
 * verification, then sends them off in a coroutine. Each field lives in remembered Compose state
 * and is filtered as it is typed. The send button stays disabled until both fields pass length
 * checks and no request is already running. Submitting sets the busy flag first, then hands the
 * sheet's state, the store and the close callback to submitBusinessVerifySheet. The rest of the
 * file is one-line helpers that read or write MutableState or MutableIntState values for this
 * sheet and for other screens.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun BusinessVerifySheet(store: Store, close: () -> Unit) {
    // Remembered so typed text and flags survive recomposition; a null error means no message row
    // is drawn.
    val tin = remember { mutableStateOf("") }
    val licence = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    SheetFrame("", Pair("Close", close), background = K.surface) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            T("Verify your business", size = 20, weight = FontWeight.Bold)
            T("Lifts the monthly limit and lets you pay suppliers and staff, not only yourself. We usually check within one working day.", size = 13, color = K.inkFaint)
            // TIN keeps digits only, at most 15 of them
            InputBox(verifyTinValue(tin), { input -> setVerifyTin(tin, input.filter { ch -> ch.isDigit() }.take(15)) }, Sw.t("TIN"), KeyboardType.Number, 16, 12.dp, background = K.background)
            // Licence text is uppercased and cut to 40 characters before it is stored, so a pasted
            // "ab-123" is kept as "AB-123".
            InputBox(value = verifyLicenceValue(licence), onChange = { input -> setVerifyLicence(licence, input.uppercase().take(40)) }, placeholder = Sw.t("Business licence number"), size = 16, radius = 12.dp, background = K.background)
            verifyErrorValue(error)?.let { err -> T(text = err, size = 13, color = K.negative) }
            // Enabled only when idle, the TIN has at least 9 digits and the trimmed licence has at
            // least 3 characters; for example TIN "12345678" (8 digits) or licence "  AB " (2
            // after trim) keeps it disabled, and the busy check blocks a second tap while a send
            // is running.
            PrimaryPill(if (isVerifyBusy(busy)) "Sending\u2026" else "Send for review", enabled = !isVerifyBusy(busy) && verifyTinValue(tin).length >= 9 && verifyLicenceValue(licence).trim().length >= 3) { submitVerification(scope, busy, store, tin, licence, close, error) }
        }
    }
}

/**
 * Busy is set before the launch, so the label and disabled state change on the next recomposition;
 * the coroutine lives in the composable's scope and passes its own scope along with every state
 * holder.
 */
private fun submitVerification(scope: CoroutineScope, busy: MutableState<Boolean>, store: Store, tin: MutableState<String>, licence: MutableState<String>, close: () -> Unit, error: MutableState<String?>) {
    setVerifyBusy(busy, true)
    scope.launch {
        submitBusinessVerifySheet(this, store, tin, licence, close, error, busy)
    }
}

/**
 * Plain readers and writers of a state value; writing through a state object makes any composable
 * that reads it recompose.
 */
fun verifyTinValue(state: MutableState<String>): String {
    return state.value
}

fun verifyLicenceValue(state: MutableState<String>): String {
    return state.value
}

private fun isVerifyBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setVerifyBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun verifyErrorValue(state: MutableState<String?>): String? {
    return state.value
}

private fun setBusinessTabLoad(state: MutableState<Load>, value: Load) {
    state.value = value
}

private fun setBusinessTabActivities(state: MutableState<List<BusinessActivity>>, value: List<BusinessActivity>) {
    state.value = value
}

/**
 * Int state is written through intValue instead of value.
 */
private fun setBusinessTabIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun setWebDashboardText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setOpenBusinessCardName(state: MutableState<String>, value: String) {
    state.value = value
}

fun setOpenBusinessCardCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRequestAmountText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRequestNoteText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passing null clears the stored pair.
 */
fun setRequestPair(state: MutableState<Pair<String, Double>?>, value: Pair<String, Double>?) {
    state.value = value
}

fun setRequestReference(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setWithdrawAmount(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setWithdrawStep(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun setWithdrawMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setVerifyTin(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setVerifyLicence(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Setting null hides the error text in the verify sheet, since it is drawn only when non-null.
 */
fun setVerifyError(state: MutableState<String?>, value: String?) {
    state.value = value
}
