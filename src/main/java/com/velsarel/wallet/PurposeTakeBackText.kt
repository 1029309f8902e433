package com.velsarel.wallet

import androidx.compose.runtime.Composable

internal object PurposeTakeBackText : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Size 14 with no weight, like the body lines in LoanForgiveText and AllowanceStopText.
    T("The unspent money returns to your wallet and the receiver can't use it any more.", 14)
  }
}
