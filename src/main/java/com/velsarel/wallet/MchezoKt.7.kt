/*
 * Shows a sheet for sending a red packet to a circle. The user types or picks a whole-number
 * total, steps the share count from 2 up to the limit MchezoRules gives for the member count, and
 * can add a note, while the sheet shows the per-share amount and any leftover. The send button
 * only sets asking, which shows AuthorizeDialog. Its onAuthorize callback, built by
 * authorizeAction, gets setters for asking, busy and error, plus the parsed total, the note, the
 * idempotency key and a lambda that reads shares. All state is held in remember, so it starts
 * fresh each time the sheet enters composition.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID

@Composable
internal fun RedPacketSheet(
    store: Store,
    circle: Circle,
    members: Int,
    onClose: () -> Unit,
    onSent: () -> Unit,
) {
    // Kept as text, and the field's onChange keeps only digits. So toLongOrNull fails only when
    // the field is empty or the number is too long for a Long.
    var amount by remember { mutableStateOf("") }
    // Starts at 2, the lowest value the minus button allows.
    var shares by remember { mutableIntStateOf(2) }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // True while AuthorizeDialog is on screen. Cancelling the dialog sets it back to false.
    var asking by remember { mutableStateOf(false) }
    // Generated once per sheet and sent along with the request.
    val idempotencyKey = remember { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()

    // Null here falls back to 0, so each and the button amount read zero and the button stays
    // disabled.
    val kes = amount.toLongOrNull()
    val maxShares = MchezoRules.maxShares(members)
    val each = MchezoRules.share(kes ?: 0L, shares)

    // The send only happens once this dialog is confirmed.
    if (asking) {
        // The title uses each times shares, not the typed total, so it matches the per-share
        // figure below. Shares is passed as a lambda, so its value is read when the lambda is
        // called, not fixed at this composition.
        AuthorizeDialog(
            title = Sw.t("Send %s from wallet", Pesa.money((each * shares).toDouble())),
            onDismiss = { asking = false },
            onAuthorize = authorizeAction(scope, { asking = it }, { busy = it }, { error = it }, store, circle, kes, idempotencyKey, { shares }, note, onSent),
        )
    }

    SheetFrame(
        title = "",
        action = "Close" to onClose,
        background = K.surface,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            T("Red packet", size = 20, weight = FontWeight.Bold)
            T(
                Sw.t("A money gift for %s. It's split equally, and each member can claim one share.", circle.name),
                size = 14,
                color = K.inkFaint,
            )

            AmountField(
                label = Sw.t("Total"),
                value = amount,
                onChange = { amount = it.filter(Char::isDigit) },
            )
            // Chip values are assigned directly and skip the digit filter above.
            AmountChips(amount, listOf(1000L, 5000L, 10000L, 20000L)) { amount = it }

            Row(verticalAlignment = Alignment.CenterVertically) {
                T(Sw.t("%d shares", shares), size = 15, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Minus stops at 2 and plus stops at maxShares. If maxShares is 2 or less, plus is
                // disabled and shares stays at 2.
                StepButton("−", shares > 2) { shares-- }
                Spacer(Modifier.width(8.dp))
                StepButton("+", shares < maxShares) { shares++ }
            }

            InputBox(
                value = note,
                onChange = { note = it.take(80) },
                placeholder = Sw.t("Note (optional)"),
                size = 15,
                radius = 12.dp,
                background = K.background,
            )

            // This uses the same 500 minimum as the send button's enabled check.
            if (kes != null && kes >= 500L) {
                T(Sw.t("Each gets %s", Pesa.money(each.toDouble())), size = 17, weight = FontWeight.Bold)
                // The leftover line appears only when this is nonzero.
                val left = MchezoRules.leftover(kes, shares)
                if (left != 0L) T(
                    Sw.t("%s doesn't split equally, so %s stays in your wallet.", Pesa.money(kes.toDouble()), Pesa.money(left.toDouble())),
                    size = 13,
                    color = K.inkFaint,
                )
            } else T(
                Sw.t("At least %s.", Pesa.money(500.0)),
                size = 13,
                color = K.inkFaint,
            )

            // An error set through the dialog callback stays on screen until that state changes
            // again.
            error?.let { FormError(it) }

            // A tap only opens the authorization dialog above.
            PrimaryPill(
                text = if (busy) Sw.t("Sending…")
                       else Sw.t("Send %s from wallet", Pesa.money((each * shares).toDouble())),
                enabled = !busy && (kes ?: 0L) >= 500L,
                onClick = { asking = true },
            )
            T(
                "No fee. Shares nobody claims within 24 hours come back to your wallet.",
                size = 12,
                color = K.inkFaint,
            )
        }
    }
}
