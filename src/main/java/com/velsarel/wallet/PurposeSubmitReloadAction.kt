/*
 * Wraps one purpose submission as a no-argument callback, for example for a button's onClick. Each
 * call hands the captured scope, state holders, store, value, purpose and reload counter to
 * submitPurposeAndReload. Because the holders are passed as references, that function reads and
 * writes the live state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same arguments as PurposeSubmitAction plus reload, a MutableState<Int> rather than the
 * MutableIntState used elsewhere, handed to submitPurposeAndReload.
 */
internal class PurposeSubmitReloadAction(
    private val scope: CoroutineScope,
    private val phone: MutableState<String>,
    private val done: MutableState<String?>,
    private val error: MutableState<String?>,
    private val store: Store,
    private val value: Double?,
    private val purpose: Int,
    private val purposeName: String,
    private val busy: MutableState<Boolean>,
    private val changing: MutableState<PurposeGift?>,
    private val newAmount: MutableState<String>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    /**
     * Nothing is cached or guarded here, so each call runs the forward once more.
     */
    override fun invoke() {
        // The argument order must match submitPurposeAndReload's parameter list, since every
        // parameter is passed by position.
        submitPurposeAndReload(
            scope, phone, done, error, store, value, purpose, purposeName, busy,
            changing, newAmount, reload,
        )
    }
}
