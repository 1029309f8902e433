package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CancelPurposeAction(
    private val store: Store,
    private val gift: PurposeGift,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val outcome = runCatching { store.api.cancelPurpose(gift.id) }
        outcome.onSuccess {
            store.refresh()
            reload.intValue++
        }.onFailure { error.value = it.message }
    }
}
