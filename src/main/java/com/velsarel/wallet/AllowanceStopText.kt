/*
 * Singleton no-argument composable that passes a fixed allowance-stop message and 14 to T.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composable

internal object AllowanceStopText : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    T("What's left this month comes back to you now, and no more months are set aside.", 14)
  }
}
