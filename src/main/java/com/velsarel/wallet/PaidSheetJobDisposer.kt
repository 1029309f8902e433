/*
 * Cancels whatever job the shared state holds when the effect is disposed; a null job is skipped.
 */
package com.velsarel.wallet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class PaidSheetJobDisposer(private val job: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        job.value?.cancel()
    }
}
