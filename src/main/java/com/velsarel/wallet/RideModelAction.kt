/*
 * Adapts runRideModelAction to a no-argument function type. It stores a model, a scope and three
 * state holders and forwards them on each invoke.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RideModelAction(
    private val model: RideModel,
    private val state: MutableState<*>,
    private val scope: CoroutineScope,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        return runRideModelAction(model, state, scope, state1, state2)
    }
}
