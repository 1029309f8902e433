package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Gift submit handler. Unlike PurposeAmountSubmitAction it also carries the gift being changed and the
 * newAmount field into submitGift.
 */
internal class PurposeGiftSubmitAction(
    private val scope: CoroutineScope,
    private val phone: MutableState<String>,
    private val done: MutableState<String?>,
    private val error: MutableState<String?>,
    private val store: Store,
    private val gift: PurposeGift,
    private val value: Double?,
    private val busy: MutableState<Boolean>,
    private val changing: MutableState<PurposeGift?>,
    private val newAmount: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        submitGift(
            scope, phone, done, error, store, gift, value, busy, changing, newAmount,
        )
    }
}
