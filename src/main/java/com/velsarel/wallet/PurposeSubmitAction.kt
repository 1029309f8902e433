/*
 * Captures the arguments of submitPurpose, including the purpose number and purposeName, in a ()
 * -> Unit so a UI click can start the submission.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PurposeSubmitAction(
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
) : () -> Unit {
    /**
     * Unlike PurposeAmountSubmitAction, this also forwards purpose, purposeName and newAmount
     * along with the shared states.
     */
    override fun invoke() {
        submitPurpose(
            scope, phone, done, error, store, value, purpose, purposeName, busy,
            changing, newAmount,
        )
    }
}
