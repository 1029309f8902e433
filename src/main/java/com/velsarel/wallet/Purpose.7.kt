/*
 * Thin accessors read and write the Compose state holders of a loan offer sheet, and a launcher
 * resets the sheet's confirming, loading and error state before running an OfferLoanAction in a
 * coroutine. The rest extends Api with the family endpoint: listing plans, adding a member by
 * phone, changing a plan's amount and stopping a plan.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun loanOfferSheetLambda169(open: MutableState<String>): String {
    return open.value
}

private fun loanOfferSheetLambda172(reason: MutableState<String>): String {
    return reason.value
}

private fun loanOfferSheetLambda175(step: MutableIntState): Int {
    return step.intValue
}

fun loanOfferSheetLambda178(amount: MutableState<String>): String {
    return amount.value
}

private fun loanOfferSheetLambda181(purpose: MutableState<String>): String {
    return purpose.value
}

private fun loanOfferSheetLambda184(loading: MutableState<Boolean>): Boolean {
    return loading.value
}

fun loanOfferSheetLambda185(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun loanOfferSheetLambda187(state: MutableState<String>): String {
    return state.value
}

private fun loanOfferSheetLambda182(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun loanOfferSheetLambda190(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun loanOfferSheetLambda191(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun loanOfferSheetLambda196Lambda195(
    scope: CoroutineScope,
    confirming: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    store: Store,
    amount: Double?,
    months: Int,
    purpose: String,
    result: MutableState<String>,
    reference: MutableState<String>,
    accepted: MutableState<String?>
) {
    // Confirming is closed, loading is set and any old error is cleared before the launch, so the
    // sheet shows progress while the action runs; the same loading and error holders are passed to
    // the action.
    loanOfferSheetLambda191(confirming, false)
    loanOfferSheetLambda185(loading, true)
    loanOfferSheetLambda182(error, null)
    scope.launch {
        OfferLoanAction(
            store,
            amount!!,
            months,
            purpose,
            result,
            reference,
            accepted,
            error,
            loading
        )()
    }
}

suspend fun Api.family(): List<FamilyPlan> = call("GET", "api/v1/family")
    .optJSONArray("family").objects().map {
        FamilyPlan(
            id = it.getString("id"),
            giving = it.optBoolean("giving"),
            otherName = it.optString("otherName"),
            amount = it.optDouble("amount", 0.0),
            currency = it.optString("currency", "TZS"),
            left = it.optDouble("left", 0.0),
            spent = it.optDouble("spent", 0.0),
            renewsAt = it.optString("renewsAt"),
            short = it.optBoolean("short")
        )
    }

suspend fun Api.addFamily(phone: String, amount: Double): String {
    // Only digits are sent, so "+255 712-345" becomes "255712345".
    val digits = phone.filter(Char::isDigit)
    val result = JSONObject().put("phone", digits).put("amount", amount)
    // optString yields an empty string when the reply has no memberName.
    return call("POST", "api/v1/family", body = result).optString("memberName")
}

suspend fun Api.changeFamily(id: String, amount: Double) {
    call("PATCH", "api/v1/family/$id", body = JSONObject().put("amount", amount))
}

suspend fun Api.stopFamily(id: String) {
    call("DELETE", "api/v1/family/$id", body = JSONObject())
}
