/*
 * Runs one sheet for adding, withdrawing, transferring or converting money, tracking the chosen
 * mode, the typed amount, a finished receipt and a parked action awaiting authorization. Forms
 * never commit directly when they need authorization: they pass their commit action to authGate,
 * the sheet shows the Authorize prompt, and a successful prompt runs that action. A form reports
 * success with a receipt, and the sheet then shows only the receipt view. The title and the Back
 * button follow the same precedence, so the flow moves from form to authorization to receipt.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// MARK: - Move money — add, withdraw, transfer, convert in one sheet.

@Composable
fun MoveMoneySheet(store: Store, initial: MoveMode, close: () -> Unit) {
    // The mode on screen. It starts at initial and only the hub's segmented control changes it.
    val m = remember { mutableStateOf(initial) }
    // Hoisted here and shared by the withdraw and transfer forms, so switching between them in the
    // hub keeps the typed figure.
    val amount = remember { mutableStateOf("") }
    val receipt = remember { mutableStateOf<MoveReceipt?>(null) }
    val pendingAuth = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Parks the action instead of running it. A second call before authorization replaces the
    // first action.
    val authGate: (() -> Unit) -> Unit = { action -> pendingAuth.value = action }
    // The mode label comes from initial, not m, so the hub reads "Move money" on every tab.
    val title = when {
        receipt.value != null -> "Confirmed"
        pendingAuth.value != null -> "Authorize"
        else -> when (initial) {
            MoveMode.DEPOSIT -> "Add money"
            MoveMode.WITHDRAW -> "Withdraw"
            else -> "Move money"
        }
    }
    // Back drops the parked action without running it, which returns the user to the form.
    SheetFrame(title, action = if (pendingAuth.value != null) "Back" to { pendingAuth.value = null } else null, trailing = "Close" to close) {
        val got = receipt.value
        if (got != null) {
            MoveReceiptView(got, close)
        } else {
            // On success the prompt clears the parked action before running it, so an action that
            // parks a new one is not wiped.
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                // One step at a time: while authorizing, only the authorization prompt shows.
                pendingAuth.value?.let { pending ->
                    Authorize { pendingAuth.value = null; pending() }
                }
                // Collapsing and clipping, rather than removing, keeps the forms composed, so
                // their remembered state survives the authorization step.
                Column(
                    if (pendingAuth.value != null) Modifier.height(0.dp).clipToBounds() else Modifier,
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                // Focused actions stand alone; only the hub offers a choice.
                when (initial) {
                    MoveMode.DEPOSIT -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        V29Title("Ready for\nyour everyday.")
                        V29Lead("Top up from mobile money or a card.")
                    }
                    MoveMode.WITHDRAW -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        V29Title("Your money.\nWhen you need it.")
                        V29Lead("Move money to your mobile wallet.")
                    }
                    else -> Segmented(MoveMode.entries.map { it.title }, m.value.ordinal) { idx -> m.value = MoveMode.entries[idx] }
                }

                when (m.value) {
                    MoveMode.DEPOSIT -> AddFundsForm(store) { rc -> receipt.value = rc }
                    MoveMode.WITHDRAW -> WithdrawForm(
                        store, amount.value, { amount.value = it },
                        authGate,
                    ) { rc -> receipt.value = rc }
                    MoveMode.TRANSFER -> TransferForm(
                        store, amount.value, { amount.value = it },
                        authGate,
                    ) { rc -> receipt.value = rc }
                    MoveMode.CONVERT -> {
                        // Only accounts with USD enabled get the real form. Otherwise a notice
                        // names the balance currency, or TZS when there is no balance.
                        val usdOk = store.usdAccounts
                        if (usdOk) {
                            ConvertForm(store, authGate) { rc -> receipt.value = rc }
                        } else {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                SectionLabel("Convert")
                                T(
                                    "Currency conversion is coming soon. Your wallet holds ${store.balance?.currency ?: "TZS"}; top up by card to add money from dollars.",
                                    size = 13, color = K.inkFaint,
                                )
                            }
                        }
                    }
                }
                }
            }
        }
    }
}

// MARK: - Forms
