/*
 * Shuts down the scanner executor when the effect leaves composition, so queued tasks still finish
 * but no new ones are accepted.
 */
package com.velsarel.wallet

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class QrScannerExecutorDisposer(private val executor: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdown()
    }
}
