/*
 * Turns a PIN check result into UI state: success clears the message and runs the callback, while
 * a wrong PIN or a lockout sets the message text and bumps tick so observers see each failure.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Check the entered PIN, reporting the wrong-PIN / lockout countdown as text. */
internal suspend fun authorizeCheck(pin: PinLock, entered: String, onAuthorized: () -> Unit,
    message: MutableState<String?>, tick: MutableIntState) =
    when (val res = pin.check(entered)) {
        PinCheck.Ok -> { message.value = null; onAuthorized() }
        is PinCheck.Wrong -> { message.value = if (res.left > 0) "Wrong PIN. ${res.left} tries left." else "Wrong PIN."; tick.intValue = tick.intValue + 1 }
        is PinCheck.Locked -> { message.value = Sw.t("Too many tries. Wait %d seconds.", res.seconds); tick.intValue = tick.intValue + 1 }
        // TooMany changes nothing, so the previous message and tick stay as they were.
        PinCheck.TooMany -> {}
    }
