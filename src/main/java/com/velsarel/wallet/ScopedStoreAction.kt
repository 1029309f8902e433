/*
 * Bundles a coroutine scope, a Store, a Long? value and seven MutableStates into a no-argument
 * function object whose invoke hands them all to runScopedStoreAction.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ScopedStoreAction(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val store: Store,
    val value: Long?,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
) : Function0<Unit> {
    /**
     * Store and value are passed between the fourth and fifth states, the same order as in the
     * constructor.
     */
    override fun invoke(): Unit = runScopedStoreAction(
        scope,
        firstState,
        secondState,
        thirdState,
        fourthState,
        store,
        value,
        fifthState,
        sixthState,
        seventhState,
    )
}
