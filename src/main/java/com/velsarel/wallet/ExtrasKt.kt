/*
 * Shows a sheet where a customer reports a phone number as a scam, collecting the number, one
 * reason key from a fixed list and an optional note, then sending them through
 * store.api.reportScam on a coroutine. ReportScamSheet keeps all form state in remembered
 * MutableState holders and hands those holders to submitReport, which writes busy, error and done
 * back so the sheet recomposes. Once done is true, the sheet shows only a confirmation whose
 * button closes it.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ReportScamSheet(store: Store, close: () -> Unit) {
    // The scope belongs to this composition, so a submit launched from it is cancelled if the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    // Starts on the first key, so one radio row is always checked and a reason is always sent; any
    // default must match a key in reasons.
    val reason = remember { mutableStateOf("fake_payment") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Each pair holds the key that is stored in reason and sent, and the label that is shown in
    // the row.
    val reasons = listOf(
        "fake_payment" to "Fake payment message",
        "impersonation" to "Pretended to be VelsaRel or someone I know",
        "fake_seller" to "Took money, never delivered",
        "threats" to "Threats or pressure to pay",
        "other" to "Something else"
    )
    SheetFrame("Report a scam", action = "Close" to close) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // After a successful submit, only the confirmation is drawn in place of the form.
            if (done.value) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    StickerIcon(Icons.Outlined.GppMaybe, Palette.pink, 0f, size = 72)
                    T("Thank you, report saved", size = 20, weight = FontWeight.Bold)
                    T(
                        "When other customers report the same number, everyone sending to it sees a warning.",
                        size = 15, color = K.secondary, align = TextAlign.Center
                    )
                    PrimaryPill(Sw.t("Done"), onClick = close)
                }
                // Leaves the Column lambda early, so the form below is not emitted alongside the
                // confirmation.
                return@Column
            }

            T(
                "Report a number that tried to scam you. Other customers are warned once several people report it. " +
                        "Your name is never shown.",
                size = 15, color = K.secondary
            )
            InputBox(phone.value, { phone.value = it }, "Scammer's number", keyboard = KeyboardType.Phone, size = 16, radius = 12.dp)

            T("What happened?", size = 13, weight = FontWeight.SemiBold, color = K.secondary)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a row stores its key, and the icon compares reason.value with each row's
                // key, so exactly one row shows as checked.
                for ((key, label) in reasons) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(12.dp)).background(K.surface)
                            .press(label, scale = 0.99f) { reason.value = key }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        T(label, size = 15, modifier = Modifier.weight(1f))
                        Icon(
                            if (reason.value == key) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
                            contentDescription = null, tint = if (reason.value == key) K.text else K.secondary
                        )
                    }
                }
            }
            InputBox(
                note.value, { note.value = it },
                "What did they say or send? (optional)", size = 16, radius = 12.dp
            )
            // Shown only while non-null; submitReport clears it at the start of each attempt.
            error.value?.let { T(it, size = 14, weight = FontWeight.SemiBold, color = K.negative) }
            // For example, "012 345 678" has 9 digits and enables the button, while spaces and a
            // plus sign are not counted. busy also disables the button, which blocks a second
            // submit while one is in flight.
            PrimaryPill(
                text = if (busy.value) "Sending…" else "Report number",
                // a number needs at least 9 digits before it can be reported
                enabled = phone.value.count { it.isDigit() } >= 9 && !busy.value,
                onClick = { scope.launch { submitReport(store, busy, error, phone, reason, note, done) } }
            )
        }
    }
}

private suspend fun submitReport(
    store: Store,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    phone: MutableState<String>,
    reason: MutableState<String>,
    note: MutableState<String>,
    done: MutableState<Boolean>
) {
    // Set before the network call, so the button is disabled and reads "Sending…" for the whole
    // request.
    busy.value = true
    error.value = null
    // The phone number is passed as typed (reportScam sends its digits). Only the note is
    // trimmed.
    try {
        // If the call throws, done stays false and the catch runs, so the form stays up with its
        // typed values for a retry.
        store.api.reportScam(phone.value, reason.value, note.value.trim())
        done.value = true
    } catch (e: Exception) {
        error.value = e.message
    }
    // Reset after both success and failure, which re-enables the button.
    busy.value = false
}
