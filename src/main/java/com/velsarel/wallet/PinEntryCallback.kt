/*
 * Wraps a PIN-entry handler as a plain (String) -> Unit callback. The scope, PIN lock and
 * lock-screen state are bound when it is built, so a keypad only has to pass the entered digits.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PinEntryCallback(
    private val handlePinEntered: (CoroutineScope, PinLock, () -> Unit, MutableState<String?>, MutableIntState, MutableState<Long>, String) -> Unit,
    private val scope: CoroutineScope,
    private val pinLock: PinLock,
    private val onUnlock: () -> Unit,
    private val message: MutableState<String?>,
    private val messageTick: MutableIntState,
    private val lockedFor: MutableState<Long>,
) : (String) -> Unit {
    override fun invoke(entered: String) {
        // Passes the bound values in the handler's fixed parameter order, with the entered text
        // last.
        handlePinEntered(scope, pinLock, onUnlock, message, messageTick, lockedFor, entered)
    }
}
