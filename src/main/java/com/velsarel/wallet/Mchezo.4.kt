/*
 * Renders a sheet with a form that creates a savings circle through the Store. Compose state holds
 * the name, the amount text, the selected frequency index, an error message and a busy flag. The
 * amount text is parsed again on each recomposition, and the parsed value both gates the create
 * button and is sent with the request. Pressing the button launches a coroutine that calls
 * store.createCircle, then either passes the new Circle to onCreated or shows an error.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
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
import kotlinx.coroutines.launch

@Composable
internal fun NewCircleSheet(
    store: Store,
    onDismiss: () -> Unit,
    onCreated: (Circle) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Index into the Segmented options below, and this same index is passed to createCircle as the
    // frequency.
    var freq by remember { mutableIntStateOf(2) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Empty or unparsable text such as "abc" becomes 0.0, which keeps the create button disabled.
    val contribution = amount.toDoubleOrNull() ?: 0.0

    SheetFrame(title = "", action = "Close" to onDismiss, background = K.surface) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            T(
                text = "New mchezo group",
                size = 20,
                weight = FontWeight.Bold,
            )

            PayField(
                "Circle name",
                name,
                onValueChange = { name = it.take(60) },
                placeholder = "Family group",
                background = K.background,
            )

            AmountField(
                "Each member pays per round",
                amount,
                onChange = { amount = it },
            )
            AmountChips(
                current = amount,
                presets = listOf(10_000L, 20_000L, 50_000L, 100_000L),
                onPick = { amount = it },
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionLabel(
                    text = "How often",
                )
                val freqs = listOf(Sw.t("Weekly"), Sw.t("Every 2 weeks"), Sw.t("Monthly"))
                Segmented(
                    options = freqs,
                    selected = freq,
                    onSelect = { freq = it },
                )
            }

            error?.let { FormError(it) }

            PrimaryPill(
                text = if (busy) "Creating\u2026" else "Create group",
                enabled = !busy && name.isNotBlank() && contribution > 0,
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        val circle = store.createCircle(
                            name.trim(),
                            contribution,
                            freq,
                        )
                        // Reset before the branch so the button becomes usable again whether the
                        // request succeeded or failed.
                        busy = false
                        if (circle != null) onCreated(circle)
                        else error = ApiErrors.lastApiError ?: tTryAgain
                    }
                },
            )

            T(
                text = "Next you invite members by their VelsaRel number. " +
                    "Once they join, you start the group and the payout " +
                    "order is set.",
                size = 13,
                color = K.inkFaint,
            )
        }
    }
}
