/*
 * Packs the arguments of submitAmount into a () -> Unit, so a UI callback can start the purpose
 * amount submission later with these captured states.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PurposeAmountSubmitAction(
    private val scope: CoroutineScope,
    private val phone: MutableState<String>,
    private val done: MutableState<String?>,
    private val error: MutableState<String?>,
    private val store: Store,
    private val value: Double?,
    private val busy: MutableState<Boolean>,
    private val changing: MutableState<PurposeGift?>,
) : () -> Unit {
    /**
     * value is nullable and is passed on as-is; this class does no checking of its own.
     */
    override fun invoke() {
        submitAmount(
            scope, phone, done, error, store, value, busy, changing,
        )
    }
}
