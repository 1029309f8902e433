package com.velsarel.wallet

import androidx.compose.runtime.Composable

internal object ComposableSingletonsPurposeKt13 : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Size 14 with no weight, like the body lines in Kt3 and Kt10.
    T("The unspent money returns to your wallet and the receiver can't use it any more.", 14)
  }
}
