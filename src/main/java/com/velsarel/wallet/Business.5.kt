/*
 * Collects a business name, calls store.api.openBusiness with the trimmed name in a coroutine and
 * passes the result to onOpened; the sending and error states drive the button label, whether it
 * is enabled, and an error line.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Card that lets the user open a business account under a chosen name.
@Composable
internal fun OpenBusinessCard(store: Store, onOpened: (BusinessAccount) -> Unit) {
    // Input is cut to 80 characters as typed, so a pasted 100-character name keeps only its first
    // 80.
    var name by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxWidth().kitCard().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Headline("Get paid by mobile money and card", 24)
        T(
            "For shops, stalls and online stores. Send a payment link or show a QR code at the counter. Free to open, no minimum volume.",
            14,
            color = K.inkFaint,
        )
        InputBox(
            name,
            { name = it.take(80) },
            Sw.t("Business name"),
            size = 16,
            radius = 12.dp,
            background = K.background,
        )
        error?.let { T(it, 13, color = K.negative) }
        // Enabled only while idle and when the trimmed name has at least two characters; "  a  "
        // trims to "a" (length 1), so the button stays disabled.
        PrimaryPill(
            if (sending) "Opening\u2026" else "Open business account",
            enabled = !sending && name.trim().length >= 2,
            onClick = {
                sending = true
                scope.launch {
                    // sending is set before launch and cleared in finally on both paths, which
                    // keeps the button disabled for the whole request.
                    try {
                        onOpened(store.api.openBusiness(name.trim()))
                        // Runs only after onOpened returns, so an exception thrown by onOpened is
                        // also caught and shown as an error.
                        error = null
                    } catch (e: Throwable) {
                        error = e.message ?: Sw.t("Could not open the account.")
                    } finally {
                        sending = false
                    }
                }
            },
        )
    }
}
