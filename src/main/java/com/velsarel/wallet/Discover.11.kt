/*
 * Renders one dispute on a booking as a message thread, worded for the business or the customer
 * depending on isBusiness. It shows a header with the reason, then a status line, a reply deadline
 * while the dispute is open, the messages, and finally a reply box and action buttons. Every
 * server action ("reply", "escalate", "withdraw") goes through the local act helper, which passes
 * the action name and a JSON payload to the suspend run callback inside a remembered coroutine
 * scope. The busy flag is shared by all of these actions and keeps a second action from starting
 * while one is still running. Refunds go through onRefund instead, and that call never sets busy.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun DisputeThread(
    b: MarketBooking,
    d: MarketDispute,
    isBusiness: Boolean,
    onRefund: (() -> Unit)? = null,
    run: suspend (String, JSONObject) -> Boolean,
) {
    // Holds the draft reply text, which survives recomposition but is reset only after a
    // successful send.
    var reply by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs a dispute action through [run] while the thread is marked busy.
    fun act(action: String, payload: JSONObject = JSONObject(), onDone: () -> Unit = {}) {
        scope.launch {
            busy = true
            // Because busy is cleared in finally, it is reset whether run returns false or throws,
            // so the buttons cannot stay locked after a failure.
            val ok = try {
                run(action, payload)
            } finally {
                busy = false
            }
            // onDone runs only when run reports success, so a failed send keeps the typed text.
            if (ok) onDone()
        }
    }

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(k.background).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.ReportProblem, null, modifier = Modifier.size(16.dp), tint = k.text)
            T(
                "  " + Sw.t("Problem report") + ": " + d.reasonText,
                13, FontWeight.SemiBold,
            )
        }

        // Any status other than the three listed, such as "resolved", falls back to the dispute's
        // own outcome text.
        T(
            when (d.status) {
                "open" -> if (isBusiness) "Waiting for your answer" else "Waiting for the business to answer"
                "answered" -> if (isBusiness) "You answered" else "The business answered"
                "escalated" -> "Kovara is reviewing"
                else -> d.outcomeText
            },
            12,
            FontWeight.Medium,
            k.inkMuted,
        )

        if (d.status == "open") {
            // If respondBy fails to parse as an offset date-time, deadline becomes null and the
            // hold notice is skipped rather than crashing the screen.
            val deadline = runCatching {
                OffsetDateTime.parse(d.respondBy).format(DateTimeFormatter.ofPattern("d MMM yyyy"))
            }.getOrNull()
            if (deadline != null) {
                T(
                    if (isBusiness) {
                        Sw.t("Answer by %s, or the customer is refunded in full. The money stays on hold until this is closed.", deadline)
                    } else {
                        Sw.t("If the business doesn't answer by %s, you're refunded in full. Your money stays on hold until this is closed.", deadline)
                    },
                    12,
                    color = k.inkFaint,
                )
            }
        }

        for (note in d.messages) {
            // The branch order matters. Staff is checked first, then business, and any other
            // author is treated as the customer, so a business viewer sees the customer's name or
            // a fallback label.
            val who = when {
                note.by == "staff" -> "Kovara"
                note.by == "business" -> if (isBusiness) Sw.t("You") else b.businessName
                isBusiness -> b.customerName ?: Sw.t("Customer")
                else -> Sw.t("You")
            }
            T("$who: ${note.text}", 13)
        }

        // A resolved dispute shows no controls at all. An escalated one hides the reply row but
        // keeps the action buttons.
        if (d.status != "resolved") {
            if (d.status != "escalated") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    fun sendReply() {
                        // Ignores taps while another action is running and skips blank drafts, so
                        // whitespace-only replies are never sent.
                        if (busy || reply.isBlank()) return
                        val payload = org.json.JSONObject().put("text", reply)
                        act("reply", payload) { reply = "" }
                    }

                    InputBox(
                        value = reply, onChange = { reply = it.take(1000) },
                        placeholder = Sw.t(if (isBusiness) "Reply to the customer" else "Reply to the business"),
                        size = 15, radius = 12.dp,
                        modifier = Modifier.weight(1f),
                        lines = 1..4,
                    )

                    Box(Modifier.width(90.dp)) {
                        OutlinePill("Send", onClick = ::sendReply)
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                if (isBusiness) {
                    // The refund button appears only when some amount is still refundable and the
                    // caller has supplied a handler.
                    if (b.refundable > 0.0 && onRefund != null) {
                        PrimaryPill("Refund", enabled = !busy, modifier = Modifier.weight(1f), onClick = onRefund)
                    }
                    if (d.status == "answered") {
                        // This pill is given no enabled flag, so the busy check happens inside the
                        // click handler instead.
                        OutlinePill("Ask Kovara", modifier = Modifier.weight(1f)) {
                            if (!busy) act("escalate")
                        }
                    }
                } else {
                    // The customer can escalate only when the dispute is not already escalated and
                    // customerMayEscalate() allows it.
                    if (d.status != "escalated" && d.customerMayEscalate()) {
                        PrimaryPill("Ask Kovara", enabled = !busy, modifier = Modifier.weight(1f)) {
                            act("escalate")
                        }
                    }
                    OutlinePill("Withdraw report", modifier = Modifier.weight(1f)) {
                        if (!busy) act("withdraw")
                    }
                }
            }
        }
    }
}
