package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The confirmation step before money moves or a protected change is made, shown in place.
 * [onAuthorize] runs only once the account holder has confirmed (see [AuthorizeSteps]).
 */
@Composable
fun Authorize(onAuthorize: () -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        AuthorizeSteps("Confirm it's you", onAuthorize)
    }
}

/**
 * The same confirmation as a dialog headed by what is being confirmed ([title], e.g. "Pay TZS
 * 5,000 from wallet"). [hardCap] marks a payment over the street-mode limit: it is refused, with
 * no way to confirm it. Cancel and a tap outside call [onDismiss].
 */
@Composable
fun AuthorizeDialog(title: String, onDismiss: () -> Unit, hardCap: Boolean = false, onAuthorize: () -> Unit) {
    // Not the platform's dialog width: the keypad needs 276dp, which must fit a 320dp screen.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.padding(horizontal = 8.dp).fillMaxWidth().clip(RoundedCornerShape(28.dp))
                // The keys are drawn on the surface colour, so the dialog takes the page background.
                .background(K.background)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (hardCap) {
                Headline(title, 26, align = TextAlign.Center)
                FormError(Sw.t("Street mode allows up to %s a payment.", Pesa.money(STREET_MODE_LIMIT)))
            } else {
                AuthorizeSteps(title, onAuthorize)
            }
            TextButton(onClick = onDismiss) { Text(Sw.t("Cancel"), color = K.text) }
        }
    }
}

/**
 * With an app PIN set, the PIN keypad: each entry is checked by [authorizeCheck], so a wrong PIN
 * shows the error and counts towards the lockout, and only a right one calls [onAuthorize]. A
 * phone with a screen lock also offers it on the keypad. Without a PIN, the phone's screen lock
 * confirms, opening once by itself. With neither, nothing can confirm, and the text says how to
 * set one up.
 */
@Composable
private fun AuthorizeSteps(title: String, onAuthorize: () -> Unit) {
    val pin = LocalAppPin.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val message = remember { mutableStateOf<String?>(null) }
    val tick = remember { mutableIntStateOf(0) }
    // Seeded from the lock, so the keys start disabled during a lockout already counting down.
    var lockedFor by remember { mutableStateOf(pin.lockoutRemaining) }
    LaunchedEffect(lockedFor) {
        while (lockedFor != null) { delay(1_000); lockedFor = pin.lockoutRemaining }
    }
    // The screen lock's own sheet shows the title as its reason.
    val screenLock = rememberScreenLock { ok ->
        if (ok) { message.value = null; onAuthorize() } else message.value = "Not confirmed. Try again."
    }

    if (pin.isSet) {
        val limited = lockedFor
        PinKeypad(
            title,
            if (limited != null) Sw.t("Too many tries. Wait %d s.", limited) else message.value ?: "Enter your PIN",
            isError = limited != null || message.value != null,
            errorTick = tick.intValue,
            locked = limited != null,
            extra = if (deviceSecure(context)) "Use screen lock" to { screenLock(title) } else null,
            onComplete = { entered ->
                scope.launch {
                    authorizeCheck(pin, entered, onAuthorize, message, tick)
                    // A wrong PIN may have just started a lockout.
                    lockedFor = pin.lockoutRemaining
                }
            },
        )
    } else if (deviceSecure(context)) {
        LaunchedEffect(Unit) { screenLock(title) }
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Headline(title, 26, align = TextAlign.Center)
            T("Confirm with your phone's screen lock.", 14, color = K.secondary, align = TextAlign.Center)
            message.value?.let { FormError(it) }
            AccentButton("Use screen lock", onClick = { screenLock(title) })
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Headline(title, 26, align = TextAlign.Center)
            FormError("Set a PIN in your profile, or a screen lock on your phone, to confirm this.")
        }
    }
}
