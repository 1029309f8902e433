/*
 * Wraps one profileSheetAction call and its captured arguments as a no-argument callback.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** R8-extracted named function for profileSheetAction: `() -> Unit`. */
class ProfileSheetAction(
    val scope: CoroutineScope,
    val state: MutableState<String?>,
    val onAction: (String) -> Unit,
    val store: Store,
    val busyState: MutableState<Boolean>,
    val errorState: MutableState<String?>,
    val confirmState: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Every invoke reuses the same scope, store and MutableState objects, so state written by one
     * call is seen by the next.
     */
    override fun invoke() {
        profileSheetAction(scope, state, onAction, store, busyState, errorState, confirmState)
    }
}
