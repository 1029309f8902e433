/*
 * Moves a PIN setup or removal flow forward by one entered PIN, based on the step string.
 * "current" checks the existing PIN, "new" vets the proposed one, and any other step confirms and
 * saves it. Errors go through flagPinSetup, and success calls onDone and then close.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun submitPinSetup(
    pin: PinLock,
    entered: String,
    mode: PinMode,
    onDone: () -> Unit,
    close: () -> Unit,
    stepState: MutableState<String>,
    messageState: MutableState<String?>,
    tick: MutableIntState,
    lockedForState: MutableState<Long?>,
    newPinState: MutableState<String>,
) {
    when (stepState.value) {
        "current" -> when (val check = pin.check(entered)) {
            is PinCheck.Ok -> {
                // Once the current PIN checks out, REMOVE finishes at once, while other modes go
                // on to choose a new PIN.
                if (mode == PinMode.REMOVE) {
                    pin.remove()
                    onDone()
                    close()
                } else {
                    messageState.value = null
                    stepState.value = "new"
                }
            }
            is PinCheck.Wrong -> flagPinSetup(
                messageState,
                tick,
                if (check.left > 0) "Wrong PIN. ${check.left} tries left." else "Wrong PIN.",
            )
            is PinCheck.Locked -> lockedForState.value = check.seconds.toLong()
            // Too many attempts ends the flow without calling onDone.
            PinCheck.TooMany -> close()
        }
        "new" -> {
            // A non-null result from PinRules.weakness is shown as the message, and the step stays
            // at "new".
            val weak = PinRules.weakness(entered)
            if (weak != null) flagPinSetup(messageState, tick, weak)
            else {
                newPinState.value = entered
                messageState.value = null
                stepState.value = "confirm"
            }
        }
        else -> if (entered != newPinState.value) {
            // On a mismatch, such as new 1357 then confirm 1375, the stored candidate is cleared
            // and the user starts again at "new".
            newPinState.value = ""
            stepState.value = "new"
            flagPinSetup(messageState, tick, "Those didn't match. Start again.")
        } else if (pin.set(entered)) {
            onDone()
            close()
        } else flagPinSetup(messageState, tick, "Couldn't save the PIN. Try again.")
    }
}
