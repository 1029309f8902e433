/*
 * Captures a scope, three state holders, the store, a circle, an amount, a text, a counter, a
 * trailing state and a zero-argument function. On invocation it passes all of them, in that order,
 * to mchezoLambda4.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RedPacketSendAction(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val store: Store,
    val circle: Circle,
    val amount: Long?,
    val text: String,
    val counter: MutableIntState,
    val trailing: MutableState<*>,
    val mode: Function0<*>
) : Function0<Unit> {
  override operator fun invoke(): Unit {
    return mchezoLambda4(scope, firstState, secondState, thirdState, store, circle, amount, text, counter, trailing, mode)
  }
}
