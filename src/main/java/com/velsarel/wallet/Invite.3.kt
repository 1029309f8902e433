/*
 * A card composable lets the user type a friend's code, normalises it as they type, and claims it
 * through store.api.claimReferral when Add is tapped. A successful claim clears the field and
 * calls onChanged so the caller can refresh. Either way, the outcome is shown as a message under
 * the row.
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun ClaimBox(store: Store, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // The flag marks success or failure and the string is the message shown; null hides the
    // message line.
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    Column(
        Modifier.fillMaxWidth().kitCard().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        T("Got a friend's code?", size = 15, weight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            InputBox(
                code,
                // Codes are kept upper-case, letters and digits only, at most 12 characters
                { v -> code = v.uppercase().filter { it.isLetterOrDigit() }.take(12) },
                "ABC2D3E",
                size = 17,
                radius = 12.dp,
                height = 46.dp,
                modifier = Modifier.weight(1f),
            )
            // For example, "ABC2D3E" has 7 characters and enables Add; checking adding also blocks
            // a second tap while a claim is in flight.
            val ok = code.length >= 7 && !adding
            Box(
                Modifier.heightIn(min = 46.dp).clip(CircleShape)
                    .background(K.ink.copy(alpha = if (ok) 1f else 0.3f))
                    .press("Add", enabled = ok) {
                        scope.launch {
                            // Setting adding first switches the label to "Adding…", and clearing
                            // result removes the previous message.
                            adding = true; result = null
                            runCatching {
                                // getOrThrow turns a failed result into an exception, so onFailure
                                // below handles it; true means newly linked and false means
                                // already linked.
                                val added = store.api.claimReferral(code).getOrThrow()
                                result = true to if (added) "Friend added ✓" else "Already linked"
                                code = ""; onChanged()
                            }.onFailure { result = false to it.message.orEmpty() }
                            // This runs after success and failure alike, so the button always
                            // re-enables once the call ends.
                            adding = false
                        }
                    }
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(if (adding) "Adding…" else "Add", size = 15,
                    weight = FontWeight.SemiBold, color = K.onInk)
            }
        }
        result?.let { (ok, msg) ->
            T(msg, size = 13, weight = FontWeight.Medium, color = if (ok) K.text else K.negative)
        }
    }
}
