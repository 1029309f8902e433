/*
 * Singleton no-argument composable passing the fixed loan-forgiveness message with 14 to T.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composable

internal object LoanForgiveText : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    T("Nothing more will be collected. What was already repaid stays yours.", 14)
  }
}
