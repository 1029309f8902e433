/*
 * Renders a mobile-money withdrawal form in Compose, plus the labelled text field it uses. On each
 * recomposition WithdrawForm works from a "RAIL|phone" choice, the typed other number and the
 * digit-only amount, and from them derives the wallet number, the fee and any validation problem.
 * The user first presses review, which shows a summary card. Withdraw then hands the send action
 * to the caller's confirm gate, which launches store.withdraw in a coroutine and passes the
 * receipt to onDone or shows the failure. Editing the recipient, number or amount clears the
 * review step, so the summary always matches the current inputs.
 */
package com.velsarel.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The withdraw form: recipient choice, amount, fee summary and the submit button. */
@Composable
fun WithdrawForm(
    store: Store,
    amount: String,
    onAmountChange: (String) -> Unit,
    confirm: (() -> Unit) -> Unit,
    onDone: (MoveReceipt) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val networks = Pesa.getWalletNetworks()
    // Saved payout accounts first, then payers that are not already among them.
    val saved = store.payoutAccounts + store.payers.filter { payer ->
        store.payoutAccounts.none { it.phone == payer.phone && it.rail == payer.rail }
    }
    val ownNumber = Pesa.localNumber(store.phone)
    // The choice is "RAIL|phone"; an empty phone means "another number" typed by the user.
    var choice by remember {
        // The first saved entry is preselected; with none saved, the choice falls back to the
        // default rail for the user's own number with an empty phone, which opens "another number"
        // mode with otherPhone prefilled as ownNumber.
        mutableStateOf(saved.firstOrNull()?.let { "${it.rail}|${it.phone}" } ?: "${Pesa.defaultRail(ownNumber)}|")
    }
    var otherPhone by remember { mutableStateOf(ownNumber) }
    var reviewing by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A contact picked from the system picker overwrites the typed other number.
    val pickContact = rememberContactPicker { otherPhone = it.phone }

    // For the "another number" entries the phone part is empty, so the wallet number below falls
    // back to otherPhone.
    val (railName, pickedPhone) = choice.split("|").let { it[0] to it[1] }
    val rail = Pesa.Rail.valueOf(railName)
    val walletNumber = Pesa.walletNumber(pickedPhone.ifEmpty { otherPhone })
    // Only digits are kept, so "1,500" is read as 1500.0, while an empty or zero amount gives
    // null, meaning there is nothing to validate or send yet.
    val value = amount.filter { it.isDigit() }.toDoubleOrNull()?.takeIf { it > 0.0 }
    // The fee is computed on the whole-number amount and is zero when there is no amount.
    val fee = if (value != null) Pesa.payoutFee(value.toLong()).toDouble() else 0.0
    // Checks run in order: no amount shows no message, an unusable phone is reported before
    // balance, and the balance check counts the fee, so a value of 1000 with fee f needs available
    // of at least 1000 + f.
    val problem = when {
        value == null -> null
        Pesa.walletPhone(walletNumber) == null -> Pesa.getPhoneHint()
        value + fee > store.available ->
            Sw.t("Not enough balance. Available: %s", Pesa.money(store.available))
        else -> null
    }
    // Each option pairs a key in the choice format with its label: saved accounts first, then one
    // "another number" entry per network with an empty phone part.
    val options = saved.map { "${it.rail}|${it.phone}" to "${it.rail.title} \u00b7 ${Pesa.spaced(it.phone)}" } +
        networks.map { "$it|" to Sw.t("Another %s number", it.title) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (store.usd != null) {
            T(
                "Withdrawals are paid from your TZS account. To use dollars, convert them to TZS first.",
                12,
                color = K.inkFaint,
            )
        }
        V29Select(
            "Send to",
            options.firstOrNull { it.first == choice }?.second ?: rail.title,
            options.map { it.second },
        ) { i ->
            choice = options[i].first
            // Changing the recipient hides any summary that was built for the old one.
            reviewing = false
        }
        // The number field and the contact picker appear only in "another number" mode.
        if (pickedPhone.isEmpty()) {
            V29Input(
                Sw.t("%s number", rail.title),
                otherPhone,
                {
                    otherPhone = it
                    reviewing = false
                },
                Pesa.phoneFormat(Pesa.walletCurrency).example,
                KeyboardType.Phone,
            )
            Text(
                Sw.t("Choose from contacts"),
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .press(Sw.t("Choose from contacts"), onClick = pickContact)
                    .padding(vertical = 12.dp),
                style = V29.text(14, FontWeight.SemiBold),
            )
        }
        V29Input(
            Sw.t("Amount (%s)", Pesa.walletCurrency),
            amount,
            {
                // Input is reduced to at most nine digits, so the amount stays below one billion.
                onAmountChange(it.filter { c -> c.isDigit() }.take(9))
                reviewing = false
            },
            "0",
            KeyboardType.Number,
        )
        Spacer(Modifier.height(10.dp))
        AvailableRow(store)
        // The summary appears only while reviewing and while the inputs are still valid; its total
        // is the same value + fee sum that the balance check used.
        if (reviewing && value != null && problem == null) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(V29.card)
                    .padding(horizontal = 20.dp, vertical = 6.dp),
            ) {
                V29Row("To", "${rail.title} \u00b7 ${Pesa.spaced(walletNumber)}")
                Hairline()
                V29Row("Withdrawing", Pesa.money(value))
                Hairline()
                V29Row(Pesa.payoutFeeLabel, Pesa.money(fee))
                Hairline()
                V29Row("Total from your wallet", Pesa.money(value + fee), true)
            }
        }
        (problem ?: error)?.let { FormError(it) }
        if (!reviewing) {
            // Review clears any previous send error, so the card starts fresh.
            PrimaryPill("Review withdrawal", value != null && problem == null) {
                reviewing = true
                error = null
            }
        } else {
            PrimaryPill(
                if (sending) "Sending to mobile money\u2026" else "Withdraw",
                !sending && value != null && problem == null,
            ) {
                if (value != null) {
                    // The send only runs if confirm calls the passed action, for example after the
                    // PIN or screen-lock check.
                    confirm {
                        sending = true
                        error = null
                        // The coroutine uses the composition's scope, so the form's state is
                        // updated from inside it.
                        scope.launch {
                            try {
                                onDone(store.withdraw(value, fee, rail, walletNumber))
                            } catch (e: Exception) {
                                // An exception without a message shows a general failure
                                // message instead.
                                error = e.message ?: Sw.t("Withdrawal failed. Please try again.")
                            } finally {
                                // The button is enabled again whether the withdrawal succeeds or
                                // throws.
                                sending = false
                            }
                        }
                    }
                }
            }
        }
        Text(
            Sw.t("You'll confirm with your PIN or screen lock. The fee is 2.5%, added on top."),
            style = V29.text(13, color = V29.muted),
        )
    }
}

@Composable
fun V29Input(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Clip and border share one shape, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(18.dp)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = label,
            style = V29.text(12, FontWeight.SemiBold, K.inkMuted),
            modifier = Modifier.padding(start = 4.dp),
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = V29.text(16, FontWeight.Medium),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            cursorBrush = SolidColor(V29.accent),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(V29.card)
                        .border(BorderStroke(1.dp, V29.hairline), shape)
                        .padding(horizontal = 16.dp, vertical = 15.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn beneath the editable text only while the value is
                    // empty; inner() must still be called, or no typed text would appear.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = V29.text(16, FontWeight.Medium, K.inkFaint),
                        )
                    }
                    inner()
                }
            },
        )
    }
}
