package com.velsarel.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Confirmation is asked only when the circle has a deposit; otherwise "join" is sent at once.
 */
private fun joinCircle(circle: Circle, confirm: (String, () -> Unit) -> Unit, send: (String, JSONObject, Boolean) -> Unit) { if (circle.deposit != null) confirm("Join ${circle.name}") { send("join", JSONObject(), true) } else send("join", JSONObject(), true) }

/**
 * Sends shuffle true (random order) or false (join order); confirms only when a deposit exists.
 */
private fun startCircle(circle: Circle, confirm: (String, () -> Unit) -> Unit, send: (String, JSONObject, Boolean) -> Unit, random: Boolean) { val go: () -> Unit = { send("start", JSONObject().put("shuffle", random), true) }; if (circle.deposit != null) confirm("Start ${circle.name}", go) else go() }

/**
 * Paying always confirms first, whatever the deposit.
 */
private fun payCircle(confirm: (String, () -> Unit) -> Unit, circle: Circle, send: (String, JSONObject, Boolean) -> Unit) = confirm("Pay ${circle.name}") { send("pay", JSONObject(), true) }

@Composable
internal fun DangerLink(text: String, action: () -> Unit) {
    // The 44dp minimum height keeps the link's touch area tall.
    Box(
        Modifier.heightIn(min = 44.dp).press(text) { action() },
        contentAlignment = Alignment.CenterStart
    ) { T(text, 14, FontWeight.SemiBold, K.negative) }
}
