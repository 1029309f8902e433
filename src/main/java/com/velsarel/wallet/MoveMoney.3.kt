/*
 * Renders a transfer form whose amount text is owned by the caller, while the recipient, notes,
 * busy flag, error and request id live in remembered local state. Sending happens in two stages:
 * the button resolves the phone through store.resolveTransfer, and only a resolved number leads to
 * a doTransfer callback being passed to onConfirm. When the confirm sheet invokes that callback,
 * store.transfer runs. The sending flag and error message are shared by both stages, so each exit
 * path must clear sending itself.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * TransferForm — the inter-wallet transfer form. They enter the amount, the recipient's MOBILE NUMBER, and
 * optional notes, then send. The transfer is free; the recipient receives the full amount.
 */
@Composable
fun TransferForm(
    store: Store,
    amountStr: String,
    onAmount: (String) -> Unit,
    onConfirm: (() -> Unit) -> Unit,
    onSuccess: (MoveReceipt) -> Unit,
) {
    // Coroutines launched here are tied to the composition, so leaving the screen cancels a
    // pending resolve or transfer.
    val scope = rememberCoroutineScope()
    var recipient by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // request id for the next transfer
    val requestId = remember { mutableStateOf(UUID.randomUUID().toString()) }

    // Parsing turns "12.5" into 12.5, while "0", "-3" or "abc" become null and disable sending.
    // The recipient check counts digits only, so "0712 345 678" has 10 digits and passes.
    val amount = amountStr.toDoubleOrNull()?.takeIf { it > 0 }
    // A transfer is valid once there's a recipient phone (9+ digits) and a positive amount.
    val recipientValid = recipient.count { it.isDigit() } >= 9

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AmountField("Amount", amountStr, onAmount)

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionLabel("Recipient's mobile number")
            InputBox(
                value = recipient,
                onChange = { recipient = it },
                placeholder = "e.g. 0712 345 678",
                keyboard = KeyboardType.Phone,
                13,
                14.dp,
                contentDesc = "Recipient's mobile number",
            )
            T("They need a VelsaRel account. It's free; they receive the full amount.", size = 12, color = K.inkFaint)
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionLabel("Notes")
            InputBox(value = notes, onChange = { notes = it }, placeholder = "What is this for?", keyboard = KeyboardType.Text, 13, 14.dp, contentDesc = "Notes")
        }

        // A null error shows nothing, and each new attempt from the button clears the previous
        // message.
        error?.let { FormError(it) }

        val label = if (sending) "Sending…" else "Send transfer"
        // Blocking on sending stops a second tap from launching a duplicate resolve while one is
        // still in flight.
        val canSend = amount != null && recipientValid && !sending

        AccentButton(
            text = label,
            enabled = canSend,
            onClick = {
                if (amount == null) return@AccentButton
                sending = true
                error = null
                val phone = recipient.trim()
                val rid = requestId.value
                scope.launch {
                    // Resolve the phone to a VelsaRel account and its name before sending.
                    runCatching { store.resolveTransfer(phone) }
                        .onSuccess { r ->
                            if (!r.ok) { error = "The backend couldn't resolve that number right now — check your connection and try again."; sending = false; return@launch }
                            // The backend answered but found no account, so its own reason is
                            // shown when it gives one.
                            if (!r.resolved) {
                                error = r.reason ?: "That number isn't on VelsaRel. Transfers work between VelsaRel accounts — to pay someone who isn't, use Send Money (M-Pesa)."
                                sending = false
                                return@launch
                            }
                            // Resolved — show the confirmation sheet with the name + amount + notes.
                            val doTransfer: () -> Unit = {
                                scope.launch {
                                    // Sending was cleared when control passed to the confirm
                                    // sheet, so it is set again here, when the sheet actually
                                    // triggers the transfer.
                                    sending = true
                                    runCatching {
                                        // The amount, phone and request id were captured at the
                                        // original button tap, not when the sheet confirms. Blank
                                        // notes are sent as null.
                                        store.transfer(amount = amount, toUser = phone, notes = notes.trim().ifBlank { null }, requestId = rid)
                                    }.onSuccess { r ->
                                        if (r.ok == true && r.status == "completed") {
                                            // A receipt is produced only when ok is true and
                                            // status is "completed". A missing recipient name
                                            // falls back to a generic label.
                                            onSuccess(MoveReceipt("Transfer sent", Pesa.money(amount), listOf("To" to "→ ${r.recipientName ?: "VelsaRel account"}", "Reference" to r.ref)))
                                            recipient = ""
                                            notes = ""
                                            // A fresh id is made only after a completed transfer,
                                            // so any retry after a failure or error reuses the
                                            // same id.
                                            requestId.value = UUID.randomUUID().toString()
                                        } else {
                                            // This covers an ok response with a status other than
                                            // "completed", as well as responses whose ok is not
                                            // true.
                                            error = r.reason ?: "The transfer didn't complete."
                                        }
                                    }.onFailure { t ->
                                        // keep the same request id for a retry
                                        error = "We couldn't confirm on the server. Check your connection before trying again." + (t.message?.let { " ($it)" } ?: "")
                                    }
                                    // This runs after both the success and failure branches, so
                                    // the button re-enables either way.
                                    sending = false
                                }
                            }
                            // No money moves here; doTransfer runs only if and when the caller's
                            // confirm sheet invokes it.
                            onConfirm(doTransfer)
                            sending = false // hand off to the confirm sheet
                        }
                        .onFailure { t ->
                            error = "Couldn't reach VelsaRel to check that recipient. Check your connection." + (t.message?.let { " ($it)" } ?: "")
                            // Clearing sending on a network failure lets the user retry the lookup
                            // right away.
                            sending = false
                        }
                }
            },
        )
    }
}
