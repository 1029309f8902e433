/*
 * Collects a receiver's phone number, a purpose, an amount, a lock period and an optional note,
 * then sends them through a balance check and an authorize dialog before the send runs. Every
 * input lives in remembered state, so it survives recomposition. Several fields are kept as State
 * holders and handed to PurposeSendAction, which runs in a coroutine and shares those values with
 * the UI. The order is: the pill sets authorizing, the dialog appears, and onAuthorize clears
 * error, sets busy and launches the action. Once done is non-null, the form is replaced by the
 * done screen.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch

// Send-with-a-purpose sheet: pick a receiver, a purpose, an amount and how long the money is
// locked, then authorize the send.
@Composable
internal fun PurposeSendSheet(store: Store, close: () -> Unit) {
    // The holder object is kept as well as the delegate so the same State can be passed to
    // PurposeSendAction. The kind, note, error, busy and done holders follow the same pattern.
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val kindState = remember { mutableStateOf(PurposeKind.SCHOOL) }
    var kind by kindState
    var amount by remember { mutableStateOf("") }
    var daysIx by remember { mutableIntStateOf(2) } // index into [30, 60, 90]; default 90
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val doneState = remember { mutableStateOf<String?>(null) }
    var done by doneState
    var authorizing by remember { mutableStateOf(false) }
    // Generated once when the sheet opens and sent along with the request.
    val idempotencyKey = remember { UUID.randomUUID().toString() }
    // The scope belongs to this composition, so the launched send is cancelled if the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Derived again on every recomposition from the segment index, so daysIx 0 gives 30 and 2
    // gives 90.
    val days = listOf(30, 60, 90)[daysIx]
    // Null when positiveAmount rejects the text. A null value keeps the send pill disabled and the
    // dialog hidden.
    val value = positiveAmount(amount)

    // Both conditions are needed: if the amount becomes invalid while authorizing is true, the
    // dialog simply stops showing.
    if (authorizing && value != null) {
        AuthorizeDialog(
            title = Sw.t("Send %s", money(value)),
            onDismiss = { authorizing = false },
            onAuthorize = {
                authorizing = false
                busy = true
                error = null
                scope.launch {
                    // The key is remembered for the life of the sheet, so every authorization from
                    // this sheet sends the same key.
                    PurposeSendAction(store, value, days, idempotencyKey, phoneState, kindState, noteState, doneState, errorState, busyState).run()
                }
            },
        )
    }

    // The Close action stays available in both the form and the done state.
    SheetFrame(
        title = "Send with a purpose",
        action = "Close" to close,
    ) {
        // The whole body sits under one padded column, and the done block replaces the form rather
        // than stacking with it.
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // done holds the receiver's name (or the phone) from PurposeSendAction, which the done screen shows
            // as the receiver.
            if (done != null) {
                // Done: show who received it and where the money will be spent.
                DoneBlock(
                    icon = kind.icon,
                    tint = kind.fill,
                    title = Sw.t("Sent to %s", done!!),
                    body = Sw.t(kind.whereSpent),
                    onDone = close,
                )
            } else {
                // Receiver's phone number, capped at 20 characters.
                InputBox(
                    phone,
                    { phone = it.take(20) },
                    Sw.t("Receiver's mobile number"),
                    KeyboardType.Phone,
                    size = 16,
                    radius = 12.dp,
                )

                // Purpose picker: one equal-weight tile per sendable purpose.
                SectionLabel("What is it for?")
                // Tiles are aligned to the top so tiles with longer titles grow downward without
                // shifting their neighbours.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each tile has weight 1f, so all sendable purposes share the row width
                    // equally whatever their count.
                    PurposeKind.sendable.forEach { k ->
                        val sel = kind == k
                        // The selected tile is marked twice, with a surface fill and a thicker
                        // text-coloured border. The tap role is RadioButton, so only one purpose
                        // is chosen at a time.
                        Column(
                            Modifier
                                .weight(1f)
                                .heightIn(min = 96.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (sel) K.surface else K.background)
                                .border(
                                    if (sel) 2.dp else 1.dp,
                                    if (sel) K.text else K.secondary.copy(alpha = 0.25f),
                                    RoundedCornerShape(14.dp),
                                )
                                .press(Sw.t(k.title), Role.RadioButton) { kind = k }
                                .padding(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // MEDICINE gets 4f and every other purpose gets -4f.
                            StickerIcon(k.icon, k.fill, if (k == PurposeKind.MEDICINE) 4f else -4f, 40)
                            T(k.title, 13, weight = FontWeight.SemiBold, align = TextAlign.Center)
                        }
                    }
                }
                // Follows the selected kind, so it updates as soon as a tile is tapped.
                T(kind.whereSpent, size = 13, color = K.secondary)

                AmountField(
                    "Amount",
                    amount,
                    onChange = { amount = it },
                )
                // Tapping a chip replaces the amount text with that chip's value, for example
                // 50000.
                AmountChips(amount, listOf(10000L, 20000L, 50000L, 100000L)) { amount = it }

                // How long the money is locked.
                Segmented(
                    options = listOf(
                        Sw.t("30 days"),
                        Sw.t("60 days"),
                        Sw.t("90 days"),
                    ),
                    selected = daysIx,
                    onSelect = { daysIx = it },
                )

                // Optional note, capped at 120 characters.
                InputBox(
                    note,
                    { note = it.take(120) },
                    Sw.t("Note (optional)"),
                    size = 16,
                    radius = 12.dp,
                )

                // What actually happens, in plain words, before anyone taps the button.
                T(
                    Sw.t(
                        "No fee to send. The money stays yours until it's spent, and anything left after %d days comes back.",
                        days,
                    ),
                    size = 13,
                    color = K.secondary,
                )

                // The error stays visible until onAuthorize clears it or the action changes it.
                // Editing fields does not clear it.
                if (error != null) {
                    T(error!!, size = 14, weight = FontWeight.SemiBold, color = K.negative)
                }

                // Busy is checked first, so the label reads "Sending…" while the action runs, even
                // though a value exists.
                val label = when {
                    busy -> Sw.t("Sending…")
                    value != null -> Sw.t("Send %s", money(value))
                    else -> Sw.t("Send")
                }
                // Only digits are counted, so "+255 712 345 678" counts 12 and passes, while "0712
                // 34" counts 6 and keeps the pill disabled. Busy also disables it, which blocks a
                // second send while one is running.
                val ok = value != null && phone.count { it.isDigit() } >= 9 && !busy
                PrimaryPill(label, enabled = ok) {
                    // The pill is enabled only when value is non-null.
                    val e = value!! // checked by ok
                    // Client-side balance check before the authorize dialog.
                    if (e > store.available) {
                        // store.available is read at tap time. With value 50000 and 20000
                        // available, the error is set and the dialog never opens.
                        error = Sw.t("Not enough balance. Available: %s", money(store.available))
                        return@PrimaryPill
                    }
                    // The dialog shows on the next recomposition through the check at the top of
                    // the sheet.
                    authorizing = true
                }
            }
        }
    }
}
