/*
 * Drives a shop-payment screen through small accessors over Compose MutableState holders, and adds
 * loan calls to Api. lookUpShop validates the scanned text and uses the looking flag to block a
 * second lookup while one is running. Its coroutine then records the code, key and preview, or the
 * error message. confirmSale flips the confirmation and paying flags and hands the shared state to
 * PurposePayAction. The loan functions build JSON bodies, send them through Api.call and map the
 * responses.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

internal fun currentCode(state: MutableState<String>): String = state.value
private fun currentText(state: MutableState<String>): String = state.value
private fun currentError(state: MutableState<String?>): String? = state.value
private fun isPaying(state: MutableState<Boolean>): Boolean = state.value
internal fun setPaying(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun paidState(state: MutableState<PurposePaid?>): PurposePaid? = state.value
private fun currentShop(state: MutableState<ShopPreview?>): ShopPreview? = state.value
private fun isLooking(state: MutableState<Boolean>): Boolean = state.value
private fun setLooking(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun currentKey(state: MutableState<String>): String = state.value
private fun isConfirming(state: MutableState<Boolean>): Boolean = state.value
private fun setConfirming(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value
private fun setSubmitting(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun setError(state: MutableState<String?>, message: String?) { state.value = message }
private fun setCode(state: MutableState<String>, code: String) { state.value = code }
private fun setKey(state: MutableState<String>, key: String) { state.value = key }
private fun setShop(state: MutableState<ShopPreview?>, shop: ShopPreview?) { state.value = shop }

// Looks up the scanned shop code; on success keeps the code with a fresh idempotency key.
private fun lookUpShop(
    scope: CoroutineScope,
    looking: MutableState<Boolean>,
    error: MutableState<String?>,
    store: Store,
    code: MutableState<String>,
    key: MutableState<String>,
    shop: MutableState<ShopPreview?>,
    text: String
) {
    val scanned = text.trim()
    // An input of "  " trims to empty and does nothing, and a true looking flag stops a parallel
    // lookup from starting.
    if (scanned.isEmpty() || isLooking(looking)) return
    setLooking(looking, true)
    setError(error, null)
    scope.launch {
        runCatching { store.api.shopLookup(scanned) }
            .onSuccess {
                setCode(code, scanned)
                setKey(key, UUID.randomUUID().toString())
                setShop(shop, it)
            }
            .onFailure { setError(error, it.message) }
        // runCatching catches the exception, so this line runs after success or failure and always
        // clears the flag.
        setLooking(looking, false)
    }
}

private fun confirmSale(
    scope: CoroutineScope,
    confirming: MutableState<Boolean>,
    paying: MutableState<Boolean>,
    error: MutableState<String?>,
    store: Store,
    gift: PurposeGift,
    sign: Double?,
    code: MutableState<String>,
    key: MutableState<String>,
    paid: MutableState<PurposePaid?>
) {
    // These flags change at once, before the coroutine runs, and any error from an earlier attempt
    // is cleared.
    setConfirming(confirming, false)
    setPaying(paying, true)
    setError(error, null)
    scope.launch {
        // Callers must pass a non-null sign, or the !! throws inside the launched coroutine.
        PurposePayAction(store, gift, sign!!, code, key, paid, error, paying).run()
    }
}

suspend fun Api.loans(): List<Loan> {
    val body = call("GET", "api/v1/loans") as JSONObject
    // Missing numeric fields default to 0 and a missing currency to "TZS", so partial rows still
    // map to a Loan.
    return body.optJSONArray("loans").objects().map {
        Loan(
            id = it.getString("id"),
            lent = it.optBoolean("lent"),
            otherName = it.s("otherName"),
            note = it.s("note"),
            amount = it.optDouble("amount", 0.0),
            share = it.optInt("share"),
            repaid = it.optDouble("repaid", 0.0),
            left = it.optDouble("left", 0.0),
            currency = it.optString("currency", "TZS"),
            status = it.optString("status"),
            offerExpiresAt = it.optString("offerExpiresAt")
        )
    }
}

suspend fun Api.offerLoan(
    phone: String,
    amount: Double,
    share: Int,
    note: String,
    key: String
): String? {
    val body = JSONObject()
        .put("phone", phone.filter { it.isDigit() })
        .put("amount", amount)
        .put("share", share)
        .put("idempotencyKey", key)
    // The note field is left out when the note is empty or only whitespace.
    if (note.isNotBlank()) body.put("note", note)
    val result = call("POST", "api/v1/loans", body = body) as JSONObject
    return result.s("friendName")
}

suspend fun Api.loanAction(id: String, action: String, amount: Double? = null) {
    val body = JSONObject()
    if (amount != null) body.put("amount", amount)
    // The action is used as the last path segment, so id "42" with action "accept" posts to
    // api/v1/loans/42/accept. With a null amount the body is an empty JSON object.
    call("POST", "api/v1/loans/$id/$action", body = body)
}
