/*
 * Turns the result of checking a lock-screen PIN into UI state: it unlocks on success, shows a
 * retry message after a wrong PIN, or stores a lockout length in seconds.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun checkLockScreenPin(
    pin: PinLock,
    entered: String,
    onUnlock: () -> Unit,
    message: MutableState<String?>,
    messageTick: MutableIntState,
    lockedFor: MutableState<Long>,
) {
    when (val check = pin.check(entered)) {
        is PinCheck.Ok -> onUnlock()
        is PinCheck.Wrong -> {
            message.value = if (check.left > 0) "Wrong PIN. ${check.left} tries left." else "Wrong PIN."
            // The counter goes up on every wrong attempt, even when the message text is the same
            // as last time.
            messageTick.intValue += 1
        }
        is PinCheck.Locked -> lockedFor.value = check.seconds.toLong()
        // Too many attempts changes no state here.
        PinCheck.TooMany -> Unit
    }
}
