/*
 * Two Compose bottom sheets read a shared Store: one shows a referral invite link, the other takes
 * a referral cash-out through an intro, a number form and a confirmation step. InviteSheet asks
 * the store for a link when it first appears, then copies store.state.inviteLink.first into local
 * state each time store.state changes, and an empty link means it is still loading. CashOutSheet
 * tracks its step with two local flags and hands the entered number to onCashOut only from the
 * confirmation step. Both sheets show store.state.toastError in an error card.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------- bottom sheets ----------

@Composable
fun InviteSheet(store: Store, close: () -> Unit) {
    // The link starts empty, so the loading branch shows until the effect below copies in a value.
    var link by remember { mutableStateOf("") }
    // Keyed on Unit, so the fetch runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { store.fetchInviteLink() }
    // Keyed on store.state, so each new state object copies inviteLink.first again, including an
    // empty value.
    LaunchedEffect(store.state) { link = store.state.inviteLink.first }
    // With an empty link, share asks for the link again; otherwise it only calls recordShare.
    val share = {
        if (link.isEmpty()) store.fetchInviteLink()
        else store.recordShare()
    }
    val err = store.state.toastError
    P.Sheet(close) {
        P.SheetHeader("Invite & earn", close)
        Column(
            modifier = Modifier.padding(18.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (link.isEmpty()) {
                P.BalanceHero(small = true)
                P.LoadingPill("Preparing your link…")
            } else {
                Text(
                    "Your invite link",
                    color = NavyLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
                // The change callback ignores input, so the field only displays the link.
                P.FlatField(link, {}, readOnly = true)
                P.Primary("Copy link", onClick = share)
                // Compact info well.
                Column(
                    modifier = Modifier.background(
                        P.BG, shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
                    ).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    listOf(
                        "Let your friend receive Sh 100.",
                        "If they send KES 300 or more, we split equally between you & your friend. Less? Sh 50 each.",
                    ).forEach { s ->
                        Text(
                            text = s, color = NavyMid, fontSize = 14.sp,
                            style = androidx.compose.ui.text.TextStyle(lineHeight = 20.sp),
                        )
                    }
                }
            }
            if (!err.isNullOrEmpty()) P.ErrorCard(err)
        }
    }
}

// ---------- cash out ----------

@Composable
private fun CashOutSheet(store: Store, referralBonus: Long, onCashOut: (String) -> Unit, onDismiss: () -> Unit) {
    val state = store.state
    // The number is prefilled in this order: phone digits, then addCard digits, then the last
    // cash-out number, else empty. For example, with empty phone digits and non-empty addCard
    // digits, the field starts with the card digits.
    val prefilledRaw = when {
        state.phone.digits.isNotEmpty() -> state.phone.digits
        state.addCard.digits.isNotEmpty() -> state.addCard.digits
        state.lastCashOutNum.isNotEmpty() -> state.lastCashOutNum
        else -> ""
    }
    val prefilled = prefilledRaw
    // remember keeps the first prefill, so later store changes don't overwrite what the user
    // typed.
    var number by remember { mutableStateOf(prefilled) }
    // If showForm is false, the intro shows; if it is true with confirming false, the number form
    // shows; if both are true, the confirmation shows.
    var showForm by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf("") }
    val err = state.toastError
    P.Sheet(onDismiss) {
        // Back leaves the confirmation step first, then closes the sheet.
        P.SheetHeader("Cash out referral") {
            // Back returns from the confirmation step to the form before it dismisses the sheet.
            if (confirming) confirming = false else onDismiss()
        }
        Column(
            Modifier.padding(P.Pad).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (!showForm) {
                Text(
                    "Withdraw to M-Pesa. We’ll send ${Fmt.fmtMoney(referralBonus)} to your mobile number.",
                    color = Muted, fontSize = 13.sp,
                )
                P.Primary("Get your remaining ${Fmt.fmtMoney(referralBonus)}") { showForm = true }
            } else if (confirming) {
                P.BalanceHero(small = true)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A non-empty lastCashOutNum is taken as a pending cash out, so a warning
                    // shows before a second submit.
                    if (state.lastCashOutNum.isNotEmpty()) {
                        P.ErrorCard("You have a pending cash out. Don’t submit it again unless you have to fix something.")
                    }
                    P.Secondary("Use a different number") { confirming = false }
                }
                // The number is passed exactly as typed; the only check is the blank test in the
                // form.
                P.Primary("Cash out ${Fmt.fmtMoney(referralBonus)}", onClick = { onCashOut(number) })
            } else {
                Text("M-Pesa number", color = NavyLight, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // Editing clears formError, so an old local message doesn't stay after new input.
                P.FlatField(number, { number = it; formError = "" }, keyboard = state.phone.decimalKeyboard)
                // A local validation message takes priority, and the store's toastError shows only
                // when formError is empty.
                val shownError = formError.ifEmpty { err.orEmpty() }
                if (shownError.isNotEmpty()) P.ErrorCard(shownError)
                P.Secondary("Cancel", onClick = onDismiss)
                P.Primary("Send to M-Pesa") {
                    // Only an empty or whitespace-only number is rejected; any other text moves on
                    // to confirmation.
                    if (number.isBlank()) formError = "Enter your M-Pesa number." else confirming = true
                }
            }
        }
    }
}
