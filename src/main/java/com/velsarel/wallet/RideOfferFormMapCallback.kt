/*
 * Bundles the coroutine scope, context and six untyped state holders into one function object that
 * takes a map snapshot, so the form can hand them over as a single callback. Each call passes them
 * all, with the snapshot, to onMapResult and returns its result unchanged.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RideOfferFormMapCallback(
    private val scope: CoroutineScope,
    private val searchState: MutableState<*>,
    private val activeState: MutableState<*>,
    private val context: Context,
    private val predictionsState: MutableState<*>,
    private val priceState: MutableState<*>,
    private val fromState: MutableState<*>,
    private val toState: MutableState<*>,
) : (Map<*, *>) -> Any? {
    override fun invoke(snapshot: Map<*, *>) =
        onMapResult(
            scope = scope,
            searchState = searchState,
            activeState = activeState,
            context = context,
            predictionsState = predictionsState,
            priceState = priceState,
            fromState = fromState,
            toState = toState,
            snapshot = snapshot,
        )
}
