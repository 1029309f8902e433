/*
 * Adapts runRideStateAction to a no-argument function type. It keeps a model, a scope and four
 * state holders and passes them on every invoke in the constructor's order, with state first.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RideStateAction(
    private val state: MutableState<*>,
    private val model: RideModel,
    private val state1: MutableState<*>,
    private val scope: CoroutineScope,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        return runRideStateAction(state, model, state1, scope, state2, state3)
    }
}
