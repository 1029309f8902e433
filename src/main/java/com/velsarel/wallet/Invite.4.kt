/*
 * Shows a two-step cash-out sheet: an amount form, then an authorization step that starts the
 * cash-out in a coroutine. All state lives in remembered Compose values: the digit-only amount
 * text, whether the authorize step is showing, a busy flag and an optional error message. Pressing
 * the primary pill only switches to the authorize step. When Authorize invokes its callback, the
 * sheet returns to the form and hands runCashOut setters for busy and error, so the form's label
 * and message reflect its progress.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun CashOutSheet(store: Store, balance: Long, onBack: () -> Unit, onDone: () -> Unit) {
    // The scope belongs to this composition, so a launched cash-out is cancelled if the sheet
    // leaves the composition.
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    var authorizing by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Empty text gives null, and so does a digit string too long for a Long, because toLongOrNull
    // fails on overflow; for example "1500" gives 1500.
    val value = amount.filter(Char::isDigit).toLongOrNull()

    SheetFrame(
        title = if (authorizing) "Authorize" else "",
        // While authorizing, the leading action steps back to the amount form instead of closing.
        action = (if (authorizing) "Back" else "Cancel") to { if (authorizing) authorizing = false else onBack() },
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (authorizing) {
                Authorize {
                    authorizing = false
                    // The authorize step is dismissed before launching, so the busy label and any
                    // error appear on the amount form.
                    scope.launch { runCashOut(store, value, onDone, { busy = it }, { error = it }) }
                }
            } else {
                Headline("Cash out", 26)
                T(
                    "Moves money from your Earned Vault to your wallet. TZS ${tzs(balance)} available.",
                    14,
                    color = K.secondary,
                )
                Row(
                    Modifier.fillMaxWidth().kitCard(radius = 14.dp)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    T("TZS", size = 17, weight = FontWeight.SemiBold, color = K.secondary)
                    InputBox(
                        value = amount,
                        onChange = { v -> amount = v.filter { ch -> ch.isDigit() } },
                        placeholder = "0",
                        keyboard = KeyboardType.Number,
                        28,
                        modifier = Modifier.weight(1f),
                    )
                    Box(
                        Modifier.heightIn(min = 44.dp).clip(CircleShape).background(K.background)
                            .press("All") { amount = balance.toString() }
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) { T("All", size = 14, weight = FontWeight.SemiBold) }
                }
                error?.let { T(it, size = 13, weight = FontWeight.Medium, color = K.negative) }
                PrimaryPill(
                    if (busy) "Cashing out…" else "Cash out" + (value?.let { " TZS ${tzs(it)}" } ?: ""),
                    enabled = !busy && (value ?: 0L) in 1..balance,
                    onClick = { authorizing = true },
                )
            }
        }
    }
}
