/*
 * Renders a purpose gift's action pills; a tap only stores the gift in paying or cancelling state
 * for the caller to act on.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PurposeMoneySheetActions(
    private val active: Boolean,
    private val gift: PurposeGift,
    private val paying: MutableState<PurposeGift?>,
    private val cancelling: MutableState<PurposeGift?>,
) {
    @Composable
    operator fun invoke() {
        // The sent flag keeps the two pills exclusive, and a zero balance shows neither.
        if (active && !gift.sent && gift.left > 0.0) {
            PrimaryPill("Pay a shop") { paying.value = gift }
        }
        if (active && gift.sent && gift.left > 0.0) {
            OutlinePill("Take back what's left") { cancelling.value = gift }
        }
    }
}
