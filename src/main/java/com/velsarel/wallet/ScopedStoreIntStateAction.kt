/*
 * Bundles a coroutine scope, a Store, five MutableStates and one MutableIntState into a
 * no-argument function object whose invoke passes them to runScopedStoreIntStateAction.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ScopedStoreIntStateAction(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val store: Store,
    val fourthState: MutableState<*>,
    val intState: MutableIntState,
    val fifthState: MutableState<*>,
) : Function0<Unit> {
    /**
     * Arguments keep the constructor order: store comes after the third state, and intState comes
     * just before the fifth.
     */
    override fun invoke(): Unit = runScopedStoreIntStateAction(
        scope,
        firstState,
        secondState,
        thirdState,
        store,
        fourthState,
        intState,
        fifthState,
    )
}
