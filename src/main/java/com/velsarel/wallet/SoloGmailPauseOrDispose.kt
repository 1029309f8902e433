/*
 * Adapts a coroutine job to the lifecycle pause-or-dispose callback, cancelling the job when the
 * effect pauses or leaves composition.
 */
package com.velsarel.wallet

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

private class SoloGmailPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        job.cancel()
    }
}
