/*
 * Shows a bottom sheet for offering a loan to a friend: it collects a phone number, an amount, a
 * payback share and a note, then checks the amount against the store balance before asking for
 * authorization. All inputs live in remembered Compose state. That state is handed to a separate
 * authorize handler, which also receives the done holder that switches the sheet to its success
 * view.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
internal fun LoanOfferSheet(store: Store, close: () -> Unit) {
    val offerPhone = remember { mutableStateOf("") }
    val offerAmount = remember { mutableStateOf("") }
    val offerShareIx = remember { mutableIntStateOf(1) } // 20% default
    val offerNote = remember { mutableStateOf("") }
    val offerError = remember { mutableStateOf<String?>(null) }
    val offerBusy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf<String?>(null) }
    val offerConfirming = remember { mutableStateOf(false) }
    // Remembered, so the same request id is passed to every authorize attempt made while this
    // sheet stays in composition.
    val reqId = remember { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    val shares = listOf(10, 20, 30)
    // The segmented control's index picks from this list, so index 1 gives a share of 20.
    val share = shares[offerShareIx.intValue]
    // A null amount hides the confirmation dialog, hides the payback example and disables the send
    // pill.
    val amt = positiveAmount(offerAmount.value)

    if (offerConfirming.value && amt != null) {
        AuthorizeDialog(
            title = Sw.t("Offer %s", money(amt)),
            onDismiss = { offerConfirming.value = false },
            onAuthorize = {
                loanOfferSheetLambda196Lambda195(scope, offerConfirming, offerBusy, offerError, store, amt, share, reqId, offerPhone, offerNote, done)
            }
        )
    }

    SheetFrame("Lend to a friend", action = "Close" to close) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            val dn = done.value
            // Once the done state holds a value, the success block replaces the whole form.
            if (dn != null) {
                DoneBlock(
                    icon = Icons.Outlined.PanTool, tint = Palette.orange,
                    title = Sw.t("Offer sent to %s", dn),
                    body = Sw.t("The money stays yours until they accept. If they don't within 7 days, the offer closes."),
                    onDone = close
                )
            } else {
                // Input is cut to 20 characters, but the pill only enables once the text holds at
                // least 9 digits, for example "+255 712 345 678".
                InputBox(offerPhone.value, { offerPhone.value = it.take(20) }, Sw.t("Friend's mobile number"), KeyboardType.Phone, 16, 12.dp)
                AmountField("Amount", offerAmount.value, { offerAmount.value = it })
                AmountChips(offerAmount.value, listOf(10_000L, 20_000L, 50_000L, 100_000L), { offerAmount.value = it })
                T("How much of what they receive goes back to you?", 13, FontWeight.SemiBold, K.secondary)
                Segmented(listOf("10%", "20%", "30%"), offerShareIx.intValue, { offerShareIx.intValue = it })
                // Example payback for a receipt of 100,000 at the chosen share.
                if (amt != null) {
                    // share * 1000.0 is share percent of 100,000; a share of 30 gives 30,000.
                    T(
                        Sw.t(
                            "If they receive %s, %s comes back to you.",
                            money(100_000.0), money(share * 1000.0)
                        ),
                        13, color = K.secondary
                    )
                }
                // The note is capped at 120 characters.
                InputBox(offerNote.value, { offerNote.value = it.take(120) }, Sw.t("Note (optional)"), size = 16, radius = 12.dp)
                T("No interest, no fee. Your friend must accept first; until then the money stays yours.", 13, color = K.secondary)
                offerError.value?.let { T(it, 14, FontWeight.SemiBold, K.negative) }
                // The pill is disabled while a send is running, which prevents a second dialog
                // from opening.
                PrimaryPill(
                    if (offerBusy.value) Sw.t("Sending…") else amt?.let { Sw.t("Offer %s", money(it)) } ?: Sw.t("Offer"),
                    (amt != null && offerPhone.value.count { it.isDigit() } >= 9 && !offerBusy.value)
                ) {
                    // amt is non-null here because the pill is enabled only then; for example,
                    // available 15,000 and amount 20,000 set the error instead of opening the
                    // dialog.
                    if (amt!! > store.available) offerError.value =
                        Sw.t("Not enough balance. Available: %s", money(store.available))
                    else offerConfirming.value = true
                }
            }
        }
    }
}
