/*
 * Renders a sheet where a business owner enters an amount and an optional note, requests a payment
 * link from the API, and then sees that link as a QR code with share and copy actions. Local state
 * drives the flow. While created is null the form is shown. Once the request succeeds, created
 * holds the link and the amount, and the sheet switches to the result view. busy locks the button
 * while the request runs, and error holds the last failure message.
 */
package com.velsarel.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun BusinessRequestSheet(store: Store, b: BusinessAccount, close: () -> Unit) {
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // Pairs the link string returned by the API with the amount as the user entered it; a non-null
    // value switches the sheet to its result view.
    var created by remember { mutableStateOf<Pair<String, Double>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    SheetFrame("", "Close" to close, background = K.surface) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // Copied into a local val so Kotlin can smart-cast the delegated state to non-null
            // inside this branch.
            val made = created
            if (made != null) {
                T("Show this code or share the link", 20, FontWeight.Bold)
                Headline(b.money(made.second), 32)
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The QR sits on a white, padded, rounded box, so it stands apart from the
                    // sheet's surface colour.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .padding(12.dp),
                    ) {
                        QrImage(made.first, 256, Sw.t("QR code for this payment"))
                    }
                }
                PrimaryPill(
                    "Share link",
                    onClick = {
                        share(
                            context,
                            Sw.t("Pay %s: %s", b.name, b.money(made.second)) +
                                "\n" + made.first,
                        )
                    },
                )
                OutlinePill(
                    "Copy link",
                    onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("link", made.first))
                    },
                )
                T(
                    "Your customer pays by mobile money or card. The money lands in your business balance, minus the fee.",
                    13,
                    color = K.inkFaint,
                )
            } else {
                T("Request a payment", 20, FontWeight.Bold)
                // Only digits are kept, so typing "5,000.50" yields "500050"; amounts are always
                // whole numbers.
                AmountField("Amount", amount, onChange = { amount = it.filter { c -> c.isDigit() } }, currency = b.currency)
                AmountChips(
                    amount,
                    listOf(5_000L, 10_000L, 20_000L, 50_000L),
                    onPick = { amount = it },
                )
                InputBox(
                    description,
                    onChange = { description = it.take(120) },
                    placeholder = Sw.t("What it's for (optional)"),
                    size = 16,
                    radius = 12.dp,
                    background = K.background,
                )
                val err = error
                if (err != null) T(err, 13, color = K.negative)
                PrimaryPill(
                    if (busy) "Creating" + "…" else "Create link and QR",
                    enabled = !busy && (amount.toLongOrNull() ?: 0) >= 1,
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                // The digits-only text parses to the same whole number either way,
                                // e.g. "20000" becomes 20000.0 and then 20000 for the API.
                                val shillings = amount.toDouble()
                                val response = store.api.businessLink(b, shillings.toLong(), description)
                                created = Pair(response.first, shillings)
                            } catch (e: Throwable) {
                                // An ApiError message is shown as is; any other exception shows
                                // its own message, or "Try again." when it has none.
                                error = if (e is ApiError) e.message else (e.message ?: "Try again.")
                            }
                            // Runs after both success and failure, so the button unlocks in either
                            // case.
                            busy = false
                        }
                    },
                )
            }
        }
    }
}
